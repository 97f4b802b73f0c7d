package net.minecraft;

/** Stand-in for Minecraft's ModelTransform (intermediary class_5603): a model part's pivot and rotation. */
public class class_5603 {
    /** No offset, no rotation. */
    public static final class_5603 NONE = new class_5603(0, 0, 0, 0, 0, 0);

    public final float pivotX, pivotY, pivotZ, pitch, yaw, roll;

    public class_5603(float pivotX, float pivotY, float pivotZ, float pitch, float yaw, float roll) {
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
    }
}
