package lorvalin.hemodynamics.client.body;

import net.minecraft.class_630;

import org.joml.Matrix4f;

/** A cuboid's key, bounds, dilation and rest-pose transform. */
record BloodRestCuboid(String key, BloodBox box, float dilation, Matrix4f matrix) {

    BloodRestCuboid(String key, class_630.class_628 cuboid, Matrix4f matrix) {
        // Bounds come from the cuboid, and dilation is always zero.
        this(key, BloodBox.of(cuboid), 0F, matrix);
    }
}
