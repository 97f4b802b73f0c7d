package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Stand-in for Minecraft's ModelPart (intermediary class_630): cuboids and named children, posed
 * by a pivot (in pixels) and a rotation (radians, applied Z, Y, X).
 */
public class class_630 {
    public float pivotX, pivotY, pivotZ, pitch, yaw, roll;
    /** visible: false hides the part and its children. */
    public boolean field_3665 = true;
    /** hidden: true hides only the part's own cuboids. */
    public boolean field_38456;
    /** cuboids */
    final List<class_628> field_3663;
    /** children */
    final Map<String, class_630> field_3661;
    private class_5603 defaultTransform = class_5603.NONE;

    public class_630(List<class_628> cuboids, Map<String, class_630> children) {
        this.field_3663 = cuboids;
        this.field_3661 = children;
    }

    public class_630 getChild(String name) {
        class_630 child = field_3661.get(name);
        // Minecraft throws NoSuchElementException here; this stub throws IllegalArgumentException.
        if (child == null) throw new IllegalArgumentException("Can't find part " + name);
        return child;
    }

    /** Sets the pose that resetTransform returns to, and takes it. */
    public void setDefaultTransform(class_5603 transform) {
        defaultTransform = transform;
        method_32085(transform);
    }

    /** getTransform */
    public class_5603 method_32084() {
        return new class_5603(pivotX, pivotY, pivotZ, pitch, yaw, roll);
    }

    /** setTransform */
    public void method_32085(class_5603 transform) {
        pivotX = transform.pivotX;
        pivotY = transform.pivotY;
        pivotZ = transform.pivotZ;
        pitch = transform.pitch;
        yaw = transform.yaw;
        roll = transform.roll;
    }

    /** resetTransform */
    public void method_41923() {
        method_32085(defaultTransform);
    }

    /** traverse: this part and all below it, depth first. */
    public Stream<class_630> method_32088() {
        return Stream.concat(Stream.of(this), field_3661.values().stream().flatMap(class_630::method_32088));
    }

    /** rotate: moves the stack to the pivot and turns it by the part's rotation. */
    public void method_22703(class_4587 matrices) {
        matrices.method_46416(pivotX / 16F, pivotY / 16F, pivotZ / 16F);
        // Minecraft's part also scales by its xScale, yScale and zScale here when they differ from
        // 1; this stub has no scale.
        if (pitch != 0 || yaw != 0 || roll != 0) {
            matrices.method_22907(new Quaternionf().rotationZYX(roll, yaw, pitch));
        }
    }

    /** Draws the visible cuboids of this part and its children. */
    public void render(class_4587 matrices, class_4588 vertices, int light, int overlay) {
        if (!field_3665) return;
        matrices.method_22903();
        method_22703(matrices);
        if (!field_38456) {
            for (class_628 cuboid : field_3663) cuboid.render(matrices.method_23760(), vertices, light, overlay);
        }
        for (class_630 child : field_3661.values()) child.render(matrices, vertices, light, overlay);
        matrices.method_22909();
    }

    /**
     * Stand-in for ModelPart.Cuboid (intermediary class_630$class_628): a box in pixels, with six
     * sides textured from the usual box layout at (u, v).
     */
    public static class class_628 {
        /** Corners of each side as bits x1, y1, z1, in the order of the side's texture corners. */
        private static final int[][] SIDES = {{1, 0, 4, 5}, {3, 2, 6, 7}, {4, 0, 2, 6}, {1, 0, 2, 3}, {1, 5, 7, 3},
                {4, 5, 7, 6}};
        private static final float[][] NORMALS = {{0, -1, 0}, {0, 1, 0}, {-1, 0, 0}, {0, 0, -1}, {1, 0, 0}, {0, 0, 1}};

        /** sides */
        final class_593[] field_3649 = new class_593[6];
        /** minX, minY, minZ, maxX, maxY, maxZ: the box before dilation. */
        public final float field_3645, field_3644, field_3643, field_3648, field_3647, field_3646;

        public class_628(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ,
                         float extraX, float extraY, float extraZ, boolean mirror, float textureWidth,
                         float textureHeight) {
            field_3645 = x;
            field_3644 = y;
            field_3643 = z;
            field_3648 = x + sizeX;
            field_3647 = y + sizeY;
            field_3646 = z + sizeZ;
            float x0 = x - extraX, x1 = field_3648 + extraX;
            if (mirror) {
                float swap = x0;
                x0 = x1;
                x1 = swap;
            }
            float[] xs = {x0, x1}, ys = {y - extraY, field_3647 + extraY}, zs = {z - extraZ, field_3646 + extraZ};
            // Texture columns j..o and rows p..r of the box layout.
            float j = u, k = u + sizeZ, l = k + sizeX, m = l + sizeX, n = l + sizeZ, o = n + sizeX;
            float p = v, q = v + sizeZ, r = q + sizeY;
            float[][] rects = {{k, p, l, q}, {l, p, m, q}, {j, q, k, r}, {k, q, l, r}, {l, q, n, r}, {n, q, o, r}};
            for (int side = 0; side < 6; side++) {
                class_618[] corners = new class_618[4];
                for (int c = 0; c < 4; c++) {
                    int bits = SIDES[side][c];
                    corners[c] = new class_618(xs[bits & 1], ys[bits >> 1 & 1], zs[bits >> 2 & 1], 0, 0);
                }
                float[] rect = rects[side];
                Vector3f normal = new Vector3f(NORMALS[side]);
                // Minecraft also reverses the side's corner order when mirrored, keeping its
                // winding; this stub flips only the normal.
                if (mirror) normal.x = -normal.x;
                field_3649[side] = new class_593(corners, rect[0], rect[1], rect[2], rect[3], textureWidth,
                        textureHeight, normal);
            }
        }

        /** Draws the sides, positions in pixels scaled to blocks. */
        public void render(class_4587.class_4665 entry, class_4588 vertices, int light, int overlay) {
            Matrix4f matrix = entry.method_23761();
            Vector3f at = new Vector3f(), normal = new Vector3f();
            for (class_593 side : field_3649) {
                // Minecraft transforms the normal with the entry's normal matrix; this stub uses
                // the position matrix's direction part, which can differ under non-uniform
                // scaling.
                matrix.transformDirection(side.field_21618, normal).normalize();
                for (class_618 corner : side.field_3502) {
                    matrix.transformPosition(corner.field_3605.x / 16F, corner.field_3605.y / 16F,
                            corner.field_3605.z / 16F, at);
                    vertices.method_23919(at.x, at.y, at.z, -1, corner.field_3604, corner.field_3603, overlay, light,
                            normal.x, normal.y, normal.z);
                }
            }
        }
    }

    /** Stand-in for ModelPart.Quad (intermediary class_630$class_593): one side of a cuboid. */
    public static final class class_593 {
        /** vertices */
        public final class_618[] field_3502;
        /** direction: the outward normal. */
        public final Vector3f field_21618;

        /** Maps the corners, in order, to texture corners (u2, v1), (u1, v1), (u1, v2), (u2, v2). */
        public class_593(class_618[] corners, float u1, float v1, float u2, float v2, float textureWidth,
                         float textureHeight, Vector3f direction) {
            float[][] uvs = {{u2, v1}, {u1, v1}, {u1, v2}, {u2, v2}};
            field_3502 = new class_618[4];
            for (int c = 0; c < 4; c++) {
                field_3502[c] = corners[c].remap(uvs[c][0] / textureWidth, uvs[c][1] / textureHeight);
            }
            field_21618 = direction;
        }
    }

    /** Stand-in for ModelPart.Vertex (intermediary class_630$class_618): a position in pixels and texture coordinates. */
    public static final class class_618 {
        /** pos */
        public final Vector3f field_3605;
        /** u */
        public final float field_3604;
        /** v */
        public final float field_3603;

        public class_618(float x, float y, float z, float u, float v) {
            this(new Vector3f(x, y, z), u, v);
        }

        public class_618(Vector3f pos, float u, float v) {
            this.field_3605 = pos;
            this.field_3604 = u;
            this.field_3603 = v;
        }

        /** The same position with other texture coordinates. */
        public class_618 remap(float u, float v) {
            return new class_618(field_3605, u, v);
        }
    }
}
