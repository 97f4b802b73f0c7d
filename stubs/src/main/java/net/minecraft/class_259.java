package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft's VoxelShapes (intermediary class_259): the common shapes. */
public final class class_259 {
    private static final class_265 EMPTY = new class_265(List.of());
    private static final class_265 FULL_CUBE = cuboid(0, 0, 0, 1, 1, 1);

    private class_259() {}

    /** empty */
    public static class_265 method_1073() { return EMPTY; }

    /** The whole block. */
    public static class_265 fullCube() { return FULL_CUBE; }

    /** One box, block-local. */
    public static class_265 cuboid(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Unlike Minecraft, a min above its max is not rejected.
        return new class_265(List.of(new class_238(minX, minY, minZ, maxX, maxY, maxZ)));
    }
}
