/*
 * Holds one cuboid's six bounds and lets callers work by axis: read a box's min or max along an
 * axis, find the two axes lying in a face, and read or write the matching component of a Vector3f,
 * all through the same axis-to-component mapping.
 */
package lorvalin.hemodynamics.client.body;

import net.minecraft.class_2350;
import net.minecraft.class_630;

import org.joml.Vector3f;

/** One cuboid's bounds, in the model's own units, copied out of a model part's cuboid. */
record BloodBox(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {

    /**
     * Copies the six float bounds out of the cuboid, so the box keeps its numbers even if the
     * cuboid is changed later.
     */
    static BloodBox of(class_630.class_628 cuboid) {
        return new BloodBox(cuboid.field_3645, cuboid.field_3644, cuboid.field_3643,
                cuboid.field_3648, cuboid.field_3647, cuboid.field_3646);
    }

    /**
     * Each switch here maps field_11048 to x, field_11052 to y and field_11051 to z; the switch
     * expression covers every constant, so it needs no default.
     */
    float min(class_2350.class_2351 axis) {
        return switch (axis) {
            case field_11048 -> minX;
            case field_11052 -> minY;
            case field_11051 -> minZ;
        };
    }

    float max(class_2350.class_2351 axis) {
        return switch (axis) {
            case field_11048 -> maxX;
            case field_11052 -> maxY;
            case field_11051 -> maxZ;
        };
    }

    /** Whether every bound matches {@code other}'s to within a hundredth of a unit. */
    boolean sameAs(BloodBox other) {
        // The comparison is strict: bounds 0.005 apart match, but bounds exactly 0.01 apart do
        // not.
        return Math.abs(minX - other.minX) < 0.01F && Math.abs(minY - other.minY) < 0.01F
                && Math.abs(minZ - other.minZ) < 0.01F && Math.abs(maxX - other.maxX) < 0.01F
                && Math.abs(maxY - other.maxY) < 0.01F && Math.abs(maxZ - other.maxZ) < 0.01F;
    }

    /** The two axes that span a face perpendicular to {@code normal}. */
    static class_2350.class_2351[] inFaceAxes(class_2350.class_2351 normal) {
        // Builds a new two-element array on each call; field_11048 yields field_11051 then
        // field_11052, and the other two constants yield field_11048 first.
        return switch (normal) {
            case field_11048 -> new class_2350.class_2351[] { class_2350.class_2351.field_11051, class_2350.class_2351.field_11052 };
            case field_11052 -> new class_2350.class_2351[] { class_2350.class_2351.field_11048, class_2350.class_2351.field_11051 };
            case field_11051 -> new class_2350.class_2351[] { class_2350.class_2351.field_11048, class_2350.class_2351.field_11052 };
        };
    }

    static float component(Vector3f vector, class_2350.class_2351 axis) {
        return switch (axis) {
            case field_11048 -> vector.x;
            case field_11052 -> vector.y;
            case field_11051 -> vector.z;
        };
    }

    /**
     * Writes into the given vector in place and returns nothing.
     */
    static void set(Vector3f vector, class_2350.class_2351 axis, float value) {
        switch (axis) {
            case field_11048 -> vector.x = value;
            case field_11052 -> vector.y = value;
            case field_11051 -> vector.z = value;
        }
    }
}
