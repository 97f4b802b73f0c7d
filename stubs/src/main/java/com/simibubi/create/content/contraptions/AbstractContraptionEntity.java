package com.simibubi.create.content.contraptions;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3499;
import net.minecraft.class_4587;

import org.joml.Quaternionf;

/**
 * Stand-in for Create's AbstractContraptionEntity: an entity carrying a contraption's blocks. Its
 * position is the anchor block's corner; it moves, turns about the vertical axis through the
 * anchor block's centre, converts points between its local frame (block positions relative to the
 * anchor) and the world, and puts its blocks back in the world when it disassembles.
 */
public class AbstractContraptionEntity extends class_1297 {
    private final Contraption contraption = new Contraption();
    /** The turn about the vertical axis, in degrees. */
    private float turn;

    public AbstractContraptionEntity(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    /** Takes the blocks within one block of the entity's block out of the world; the entity stands at that block's corner. */
    public void assemble() {
        class_2338 anchor = method_24515();
        setPos(anchor.method_10263(), anchor.method_10264(), anchor.method_10260());
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    class_2338 pos = new class_2338(anchor.method_10263() + dx, anchor.method_10264() + dy, anchor.method_10260() + dz);
                    class_2680 state = method_37908().method_8320(pos);
                    if (state.method_26215()) continue;
                    class_2338 local = new class_2338(dx, dy, dz);
                    contraption.getBlocks().put(local, new class_3499.class_3501(local, state, null));
                    method_37908().setBlockState(pos, class_2246.field_10124.method_9564());
                }
            }
        }
    }

    public Contraption getContraption() {
        return contraption;
    }

    public class_243 toLocalVector(class_243 world, float partialTicks) {
        return StructureTransform.turn(world.method_1020(method_30950(partialTicks)).method_1020(StructureTransform.CENTRE), -turn)
                .method_1019(StructureTransform.CENTRE);
    }

    public class_243 toGlobalVector(class_243 local, float partialTicks) {
        return StructureTransform.turn(local.method_1020(StructureTransform.CENTRE), turn)
                .method_1019(StructureTransform.CENTRE).method_1019(method_30950(partialTicks));
    }

    /** Where the blocks go back: the block the anchor is nearest now, the turn snapped to quarter turns. */
    protected StructureTransform makeStructureTransform() {
        return new StructureTransform(class_2338.method_49638(method_19538().method_1031(0.5, 0.5, 0.5)), Math.round(turn / 90f) * 90.0);
    }

    /** Turns a matrix stack standing at the entity's position into its local frame. */
    public void applyLocalTransforms(class_4587 matrices, float partialTicks) {
        matrices.method_22904(0.5, 0.5, 0.5);
        matrices.method_22907(new Quaternionf().rotateY((float) Math.toRadians(turn)));
        matrices.method_22904(-0.5, -0.5, -0.5);
    }

    /** Puts the blocks back in the world where they stand now, and the entity goes. */
    public void disassemble() {
        StructureTransform transform = makeStructureTransform();
        contraption.getBlocks().forEach((local, info) -> method_37908().setBlockState(
                class_2338.method_49638(transform.apply(class_243.method_24953(local))), info.comp_1342()));
        discard();
    }

    public void moveBy(double dx, double dy, double dz) {
        setPos(method_23317() + dx, getY() + dy, method_23321() + dz);
    }

    public void turnBy(float degrees) {
        turn += degrees;
    }

    /** A contraption only ages: no gravity, no collisions. */
    @Override
    public void method_5773() {
        // Only the age advances in this stub; Create's entity also ticks its contraption and moves
        // it every tick.
        field_6012++;
    }

    /** A box holding its blocks however it is turned: 1.5 blocks up and down, 1.5 times root 2 sideways from the anchor block's centre. */
    @Override
    public class_238 method_5829() {
        // The box is a fixed size here, whatever blocks are carried; Create sizes it from the
        // contraption's bounds.
        class_243 centre = method_19538().method_1019(StructureTransform.CENTRE);
        return new class_238(centre, centre).method_1009(2.13, 1.5, 2.13);
    }
}
