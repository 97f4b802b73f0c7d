package net.minecraft;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Minecraft's Entity (intermediary class_1297): position, velocity and a box that
 * moves through the world's block collision shapes each tick, with gravity, drag and falling.
 */
public class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final class_1299<?> type;
    private class_1937 world;
    private final int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private final class_5819 random = class_5819.method_43047();
    private class_243 pos = class_243.field_1353;
    private class_243 lastPos = class_243.field_1353;
    private class_243 velocity = class_243.field_1353;
    private float yaw;
    private float pitch;
    private boolean removed;
    private boolean invisible;
    private boolean onGround;
    /** Ticks lived. */
    public int field_6012;
    /** Distance fallen since the entity last stood on the ground. */
    public float field_6017;
    /** Whether the last move was stopped sideways. */
    public boolean field_5976;
    /** Whether the last move was stopped vertically. */
    public boolean field_5992;

    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
    }

    public class_1299<?> method_5864() { return type; }

    public class_1937 method_37908() { return world; }

    public void setWorld(class_1937 world) { this.world = world; }

    public MinecraftServer method_5682() { return world instanceof class_3218 server ? server.getServer() : null; }

    public class_5455 method_56673() { return world.getRegistryManager(); }

    public int method_5628() { return id; }

    public UUID method_5667() { return uuid; }

    public class_5819 method_59922() { return random; }

    public class_243 method_19538() { return pos; }

    public double method_23317() { return method_19538().field_1352; }

    public double getY() { return method_19538().field_1351; }

    public double method_23321() { return method_19538().field_1350; }

    public class_243 method_30950(float tickDelta) { return lastPos.method_35590(pos, tickDelta); }

    /**
     * This stub also moves lastPos, so method_30950 jumps straight to the new point; Minecraft
     * leaves the previous position in place until the next tick.
     */
    public void setPos(double x, double y, double z) {
        this.pos = new class_243(x, y, z);
        this.lastPos = pos;
    }

    public class_2338 method_24515() { return class_2338.method_49637(method_23317(), getY(), method_23321()); }

    public class_1923 method_31476() { return new class_1923(method_24515()); }

    public float method_17681() { return type.getWidth(); }

    public float method_17682() { return type.getHeight(); }

    public double method_23320() { return getY() + method_17682() * 0.85; }

    public class_243 method_33571() { return new class_243(method_23317(), method_23320(), method_23321()); }

    public class_238 method_5829() {
        double half = method_17681() / 2.0;
        return new class_238(method_23317() - half, getY(), method_23321() - half,
                method_23317() + half, getY() + method_17682(), method_23321() + half);
    }

    public class_243 method_18798() { return velocity; }

    public void setVelocity(class_243 velocity) { this.velocity = velocity; }

    public float getYaw() { return yaw; }

    public float getPitch() { return pitch; }

    public float method_43078() { return yaw; }

    /** The unit vector the entity looks along. */
    public class_243 method_5828(float tickDelta) {
        // tickDelta is ignored and the current pitch and yaw are used, unlike Minecraft, which
        // interpolates them.
        double p = Math.toRadians(pitch), y = Math.toRadians(-yaw);
        double cos = Math.cos(p);
        return new class_243(Math.sin(y) * cos, -Math.sin(p), Math.cos(y) * cos);
    }

    public double method_5858(class_1297 other) { return method_19538().method_1025(other.method_19538()); }

    public double method_5707(class_243 point) { return method_19538().method_1025(point); }

    public boolean method_31481() { return removed; }

    public void discard() { removed = true; }

    public boolean method_5767() { return invisible; }

    public boolean method_24828() { return onGround; }

    public boolean method_5765() { return false; }

    public boolean method_7325() { return false; }

    /** How deep the entity's feet are in a fluid of the tag, in blocks (0 when out of it). */
    public double method_5861(class_6862<?> fluid) {
        class_238 box = method_5829();
        double top = 0;
        for (int x = class_3532.method_15357(box.field_1323); x <= class_3532.method_15357(box.field_1320 - 1.0E-7); x++) {
            for (int z = class_3532.method_15357(box.field_1321); z <= class_3532.method_15357(box.field_1324 - 1.0E-7); z++) {
                for (int y = class_3532.method_15357(box.field_1322); y <= class_3532.method_15357(box.field_1325 - 1.0E-7); y++) {
                    class_2338 at = new class_2338(x, y, z);
                    class_3610 state = world.method_8316(at);
                    if (state.method_15767(fluid)) top = Math.max(top, y + state.method_15763(world, at) - box.field_1322);
                }
            }
        }
        return Math.max(0, top);
    }

    public boolean method_5799() { return method_5861(class_3486.field_15517) > 0; }

    /**
     * Every entity falls at 0.08 per tick in this stub; Minecraft's base Entity has no gravity and
     * its subclasses set their own.
     */
    protected double gravity() { return 0.08; }

    /** Ages the entity and moves it by its velocity, then applies gravity and drag. */
    public void method_5773() {
        field_6012++;
        lastPos = pos;
        boolean wet = method_5799();
        move(velocity);
        double drag = wet ? 0.8 : 0.98;
        // 0.546 applies on any ground in this stub, whereas Minecraft scales ground friction by
        // the slipperiness of the block below, so ice slides further.
        double friction = onGround ? 0.546 : drag;
        velocity = new class_243(velocity.field_1352 * friction, (velocity.field_1351 - gravity() * (wet ? 0.25 : 1.0)) * drag, velocity.field_1350 * friction);
    }

    /** Moves by the offset, stopped axis by axis by the blocks' collision boxes. */
    public void move(class_243 offset) {
        // Axes are always clipped Y, then X, then Z, with no stepping up and no entity or
        // world-border collisions; Minecraft clips the larger horizontal move first and lets
        // entities step up onto low blocks.
        class_238 box = method_5829();
        double dy = clip(box, offset.field_1351, 1);
        box = box.method_989(0, dy, 0);
        double dx = clip(box, offset.field_1352, 0);
        box = box.method_989(dx, 0, 0);
        double dz = clip(box, offset.field_1350, 2);
        field_5976 = dx != offset.field_1352 || dz != offset.field_1350;
        field_5992 = dy != offset.field_1351;
        boolean landed = field_5992 && offset.field_1351 < 0;
        if (field_5976) velocity = new class_243(dx != offset.field_1352 ? 0 : velocity.field_1352, velocity.field_1351, dz != offset.field_1350 ? 0 : velocity.field_1350);
        if (field_5992) velocity = new class_243(velocity.field_1352, 0, velocity.field_1350);
        pos = pos.method_1031(dx, dy, dz);
        if (landed) {
            if (!onGround) onLanding(field_6017);
            field_6017 = 0;
        } else if (dy < 0) {
            field_6017 -= (float) dy;
        }
        onGround = landed;
        if (method_5799()) field_6017 = 0;
    }

    protected void onLanding(float fallDistance) {}

    private double clip(class_238 box, double amount, int axis) {
        if (amount == 0) return 0;
        class_238 swept = box.method_1012(axis == 0 ? amount : 0, axis == 1 ? amount : 0, axis == 2 ? amount : 0);
        for (int x = class_3532.method_15357(swept.field_1323); x <= class_3532.method_15357(swept.field_1320); x++) {
            for (int y = class_3532.method_15357(swept.field_1322); y <= class_3532.method_15357(swept.field_1325); y++) {
                for (int z = class_3532.method_15357(swept.field_1321); z <= class_3532.method_15357(swept.field_1324); z++) {
                    class_2338 at = new class_2338(x, y, z);
                    for (class_238 solid : world.method_8320(at).method_26194(world, at, class_3726.method_16194()).method_1090()) {
                        amount = clipAxis(solid.method_996(at), box, amount, axis);
                    }
                }
            }
        }
        return amount;
    }

    private static double clipAxis(class_238 solid, class_238 box, double amount, int axis) {
        double[] min = {box.field_1323, box.field_1322, box.field_1321}, max = {box.field_1320, box.field_1325, box.field_1324};
        double[] smin = {solid.field_1323, solid.field_1322, solid.field_1321}, smax = {solid.field_1320, solid.field_1325, solid.field_1324};
        for (int other = 0; other < 3; other++) {
            if (other != axis && (max[other] <= smin[other] + 1.0E-7 || min[other] >= smax[other] - 1.0E-7)) return amount;
        }
        if (amount > 0 && max[axis] <= smin[axis] + 1.0E-7) return Math.min(amount, smin[axis] - max[axis]);
        if (amount < 0 && min[axis] >= smax[axis] - 1.0E-7) return Math.max(amount, smax[axis] - min[axis]);
        return amount;
    }

    @Override public String toString() {
        return type.getId().toString().replace("minecraft:", "") + "#" + id;
    }
}
