package net.minecraft;

/**
 * Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746): the client's own player,
 * mirroring its player on the integrated server (same id, position, motion and look).
 */
public class class_746 extends class_742 {
    private final class_3222 server;

    public class_746(class_638 world, class_3222 server) {
        super(class_1299.PLAYER, world);
        this.server = server;
    }

    @Override public int method_5628() { return server.method_5628(); }

    @Override public java.util.UUID method_5667() { return server.method_5667(); }

    /**
     * These are read from the server player on each call, unlike Minecraft, where the client
     * player keeps its own.
     */
    @Override public class_243 method_19538() { return server.method_19538(); }

    @Override public class_243 method_30950(float tickDelta) { return server.method_30950(tickDelta); }

    @Override public class_243 method_18798() { return server.method_18798(); }

    @Override public float getYaw() { return server.getYaw(); }

    @Override public float getPitch() { return server.getPitch(); }

    @Override public float method_6032() { return server.method_6032(); }

    @Override public class_1799 method_6118(class_1304 slot) { return server.method_6118(slot); }
}
