package com.simibubi.create.content.contraptions;

import net.minecraft.class_2338;
import net.minecraft.class_243;

import org.joml.Vector3d;

/**
 * Stand-in for Create's StructureTransform: places contraption-local points back in the world, by
 * the block the contraption's anchor stands on now and its turn about the vertical axis.
 */
public class StructureTransform {
    /** The anchor block's centre in local space, what a contraption turns about. */
    static final class_243 CENTRE = new class_243(0.5, 0.5, 0.5);

    private final class_2338 offset;
    private final double degrees;

    StructureTransform(class_2338 offset, double degrees) {
        this.offset = offset;
        this.degrees = degrees;
    }

    /** A local point in the world: turned about the anchor block's centre, then moved by the offset. */
    public class_243 apply(class_243 local) {
        return turn(local.method_1020(CENTRE), degrees).method_1019(CENTRE)
                .method_1031(offset.method_10263(), offset.method_10264(), offset.method_10260());
    }

    /** A local direction in the world: only turned. */
    public class_243 applyWithoutOffsetUncentered(class_243 local) {
        return turn(local, degrees);
    }

    /** The vector turned by the degrees about the vertical axis. */
    static class_243 turn(class_243 vector, double degrees) {
        // The stub turns only about the vertical axis; Create's transform also handles other axes
        // and mirroring.
        Vector3d turned = new Vector3d(vector.field_1352, vector.field_1351, vector.field_1350).rotateY(Math.toRadians(degrees));
        return new class_243(turned.x, turned.y, turned.z);
    }
}
