package net.minecraft;

/** Stand-in for Minecraft's Frustum (intermediary class_4604): plain distance culling around the camera. */
public class class_4604 {
    private final class_243 eye;
    private final double distance;

    public class_4604(class_243 eye, double distance) {
        this.eye = eye;
        this.distance = distance;
    }

    /** Whether any part of the box lies within the view distance of the camera. */
    public boolean method_23093(class_238 box) {
        double dx = Math.max(0, Math.max(box.field_1323 - eye.field_1352, eye.field_1352 - box.field_1320));
        double dy = Math.max(0, Math.max(box.field_1322 - eye.field_1351, eye.field_1351 - box.field_1325));
        double dz = Math.max(0, Math.max(box.field_1321 - eye.field_1350, eye.field_1350 - box.field_1324));
        // Minecraft tests the box against the frustum planes; this stub checks only distance.
        return dx * dx + dy * dy + dz * dz <= distance * distance;
    }
}
