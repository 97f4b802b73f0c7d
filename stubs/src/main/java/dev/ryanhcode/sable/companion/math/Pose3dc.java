package dev.ryanhcode.sable.companion.math;

import net.minecraft.class_243;

import org.joml.Matrix4d;
import org.joml.Vector3d;

/**
 * Stand-in for Sable's Pose3dc: where a sub-level's plot is shown in the world. The plot's
 * rotation point is shown at the position, turned by the yaw (degrees) about the vertical axis.
 */
public record Pose3dc(class_243 position, class_243 rotationPoint, double yaw) {
    /** A plot position in the world. */
    public class_243 transformPosition(class_243 plot) {
        Vector3d turned = vector(plot.method_1020(rotationPoint)).rotateY(Math.toRadians(yaw));
        return position.method_1031(turned.x, turned.y, turned.z);
    }

    /** A world position in the plot. */
    public class_243 transformPositionInverse(class_243 world) {
        Vector3d turned = vector(world.method_1020(position)).rotateY(-Math.toRadians(yaw));
        return rotationPoint.method_1031(turned.x, turned.y, turned.z);
    }

    /** Turns a plot direction into the world, in place. */
    public Vector3d transformNormal(Vector3d normal) {
        return normal.rotateY(Math.toRadians(yaw));
    }

    /** Turns a world direction into the plot, in place. */
    public Vector3d transformNormalInverse(Vector3d normal) {
        return normal.rotateY(-Math.toRadians(yaw));
    }

    /** Multiplies the matrix by the plot-to-world transform. */
    public Matrix4d bakeIntoMatrix(Matrix4d matrix) {
        return matrix.translate(position.field_1352, position.field_1351, position.field_1350).rotateY(Math.toRadians(yaw))
                .translate(-rotationPoint.field_1352, -rotationPoint.field_1351, -rotationPoint.field_1350);
    }

    private static Vector3d vector(class_243 value) {
        return new Vector3d(value.field_1352, value.field_1351, value.field_1350);
    }
}
