package net.minecraft;

import org.joml.Quaternionf;

/** Stand-in for Minecraft's Camera (intermediary class_4184): at the focused entity's eyes, looking its way. */
public class class_4184 {
    private class_243 pos = class_243.field_1353;
    private final Quaternionf rotation = new Quaternionf();

    /** Moves the camera to the entity's eyes and turns it to the entity's yaw and pitch. */
    public void update(class_1297 entity) {
        // Always first person with no tick interpolation, unlike the real camera update.
        pos = entity.method_33571();
        rotation.rotationYXZ((float) Math.toRadians(-entity.getYaw()), (float) Math.toRadians(entity.getPitch()), 0.0f);
    }

    public class_243 method_19326() { return pos; }

    public Quaternionf method_23767() { return rotation; }
}
