package dev.ryanhcode.sable.companion.math;

/** Stand-in for Sable's BoundingBox3d: a box from its corners. */
public record BoundingBox3d(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) implements BoundingBox3dc {
    public boolean intersects(BoundingBox3dc other) {
        return minX <= other.maxX() && maxX >= other.minX() && minY <= other.maxY() && maxY >= other.minY()
                && minZ <= other.maxZ() && maxZ >= other.minZ();
    }
}
