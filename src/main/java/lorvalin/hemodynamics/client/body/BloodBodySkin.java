/*
 * Lays out one rectangle per face of each rest cuboid inside a private region of the shared atlas
 * image. It paints blood texels into those rectangles page by page and maps cuboid vertices to
 * atlas UVs when drawing. create packs the faces, picks a power-of-two page height and reserves
 * two bands of pages: the first band holds stain colour and the second holds gloss. paint blends
 * into both bands and records which faces each page has touched, and draw and painted read that
 * record. close clears and uploads the region, then releases it.
 */
package lorvalin.hemodynamics.client.body;

import lorvalin.hemodynamics.client.compat.ClientCompat;
import lorvalin.hemodynamics.client.mixin.BloodCuboidAccessor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1304;
import net.minecraft.class_1921;
import net.minecraft.class_2350;
import net.minecraft.class_3532;
import net.minecraft.class_4588;
import net.minecraft.class_630;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

final class BloodBodySkin {
    static final int SKIN = 0;
    static final int ARMOR = 1;
    static final int LEGGINGS = 2;
    /**
     * Equals the number of page indices declared above it.
     */
    static final int ARMORED_PAGES = 3;

    /**
     * Every face rectangle must fit inside one atlas cell's width, or create gives up.
     */
    private static final int WIDTH = BloodBodySkinAtlas.CELL_WIDTH;
    /**
     * The packed layout may use at most four cell heights; create returns null past that.
     */
    private static final int MAX_PAGE_HEIGHT = BloodBodySkinAtlas.CELL_HEIGHT * 4;
    private static final class_2350[] DIRECTIONS = class_2350.values();
    /**
     * Shared static scratch space for four corners of x, y, z, u, v, so draw must not run on two
     * threads at once.
     */
    private static final float[] CORNERS = new float[20];
    private static final Vector4f POSITION = new Vector4f();

    private final BloodBodySkinAtlas.Region region;
    private final Map<String, Rect[]> rects;
    private final int pageHeight;
    /**
     * Per page, maps a cuboid key to one flag per direction; paint sets the flags and clear wipes
     * them.
     */
    private final Map<String, boolean[]>[] painted;

    private BloodBodySkin(BloodBodySkinAtlas.Region region, Map<String, Rect[]> rects, int pageHeight, int pages) {
        this.region = region;
        this.rects = rects;
        this.pageHeight = pageHeight;
        this.painted = new Map[pages];
        for (int page = 0; page < pages; page++) painted[page] = new HashMap<>();
    }

    /**
     * The field_6172 slot uses the LEGGINGS page; every other slot shares ARMOR.
     */
    static int armorPage(class_1304 slot) {
        return slot == class_1304.field_6172 ? LEGGINGS : ARMOR;
    }

    /**
     * Returns null if a face is wider than a cell, if the layout is taller than MAX_PAGE_HEIGHT,
     * or if the atlas has no room.
     */
    static BloodBodySkin create(List<BloodRestCuboid> rest, int pages) {
        Map<String, Rect[]> rects = new HashMap<>();
        int x = 0;
        int y = 0;
        int row = 0;
        for (BloodRestCuboid cuboid : rest) {
            Rect[] faces = new Rect[DIRECTIONS.length];
            for (class_2350 face : DIRECTIONS) {
                class_2350.class_2351[] axes = BloodBox.inFaceAxes(face.method_10166());
                BloodBox box = cuboid.box();
                // Subtracting 0.001 before the ceiling keeps exact extents from gaining a texel,
                // so 4.0 gives 4 and 4.2 gives 5; the result is never below 1.
                int width = Math.max(1, class_3532.method_15386(box.max(axes[0]) - box.min(axes[0]) - 0.001F));
                int height = Math.max(1, class_3532.method_15386(box.max(axes[1]) - box.min(axes[1]) - 0.001F));
                if (width > WIDTH) return null;
                // Wraps to a new shelf, moving down by the tallest face of the finished row.
                if (x + width > WIDTH) {
                    x = 0;
                    y += row;
                    row = 0;
                }
                faces[face.ordinal()] = new Rect(x, y, width, height);
                x += width;
                row = Math.max(row, height);
            }
            rects.put(cuboid.key(), faces);
        }
        int used = y + row;
        if (used > MAX_PAGE_HEIGHT) return null;
        // Doubles from 16 until the layout fits, so a layout 40 texels high gets a 64-texel page;
        // with the 256 cap the page is at most 256.
        int pageHeight = 16;
        while (pageHeight < used) pageHeight *= 2;
        // Every page has a stain row and a gloss row.
        var region = BloodBodySkinAtlas.allocate(pageHeight * pages * 2);
        return region == null ? null : new BloodBodySkin(region, rects, pageHeight, pages);
    }

    /**
     * Zeroes the region's whole cell column and forgets every painted flag; nothing changes on
     * screen until upload.
     */
    void clear() {
        var image = BloodBodySkinAtlas.image();
        if (image != null) {
            image.method_4326(region.x(), region.y(), BloodBodySkinAtlas.CELL_WIDTH, region.cells() * BloodBodySkinAtlas.CELL_HEIGHT, 0);
        }
        for (var page : painted) page.clear();
    }

    /**
     * first and second are positions along the face's two in-plane axes, in box units; each one is
     * floored after taking off the box minimum, so 2.7 against a minimum of 1.0 lands on texel 1.
     */
    void paint(int page, String key, BloodBox box, class_2350 face,
               float first, float second, float tone, float alpha, float[] shade) {
        var faces = rects.get(key);
        var image = BloodBodySkinAtlas.image();
        if (faces == null || image == null || alpha <= 0.0F || page >= painted.length) return;
        Rect rect = faces[face.ordinal()];
        class_2350.class_2351[] axes = BloodBox.inFaceAxes(face.method_10166());
        int texelX = class_3532.method_15375(first - box.min(axes[0]));
        int texelY = class_3532.method_15375(second - box.min(axes[1]));
        // Points that fall outside the face rectangle are dropped silently.
        if (texelX < 0 || texelY < 0 || texelX >= rect.width || texelY >= rect.height) return;
        int x = region.x() + rect.x + texelX;
        int y = region.y() + rect.y + texelY;
        // shade holds the stain RGB at 0..2, the gloss RGB at 3..5 and a gloss alpha factor at 6;
        // tone is clamped and scales both colours.
        float thick = class_3532.method_15363(tone, 0.0F, 1.0F);
        over(image, x, y + page * pageHeight,
                shade[0] * thick, shade[1] * thick, shade[2] * thick, alpha);
        // The gloss copy of the same texel sits painted.length pages below the stain copy.
        over(image, x, y + (painted.length + page) * pageHeight,
                shade[3] * thick, shade[4] * thick, shade[5] * thick, alpha * shade[6]);
        painted[page].computeIfAbsent(key, ignored -> new boolean[DIRECTIONS.length])[face.ordinal()] = true;
    }

    /**
     * Source-over blend on each channel, out = colour·alpha·255 + existing·(1−alpha); with alpha
     * 0.5, red 1 and existing red 100, that gives 127.5 + 50, which rounds to 178.
     */
    private static void over(class_1011 image, int x, int y,
                             float red, float green, float blue, float alpha) {
        // The packed value is read with red in the low byte, then green, then blue, with alpha in
        // the top byte, and it is written back the same way.
        int existing = image.method_4315(x, y);
        float keep = 1.0F - class_3532.method_15363(alpha, 0.0F, 1.0F);
        int redByte = Math.round(class_3532.method_15363(
                red * alpha * 255.0F + (existing & 0xFF) * keep, 0.0F, 255.0F));
        int greenByte = Math.round(class_3532.method_15363(
                green * alpha * 255.0F + (existing >>> 8 & 0xFF) * keep, 0.0F, 255.0F));
        int blueByte = Math.round(class_3532.method_15363(
                blue * alpha * 255.0F + (existing >>> 16 & 0xFF) * keep, 0.0F, 255.0F));
        int alphaByte = Math.round(class_3532.method_15363(
                alpha * 255.0F + (existing >>> 24) * keep, 0.0F, 255.0F));
        image.method_4305(x, y, alphaByte << 24 | blueByte << 16 | greenByte << 8 | redByte);
    }

    void upload() {
        BloodBodySkinAtlas.upload(region);
    }

    boolean paintedAnywhere() {
        for (int page = 0; page < painted.length; page++) if (painted(page)) return true;
        return false;
    }

    boolean painted(int page) {
        return page < painted.length && !painted[page].isEmpty();
    }

    static class_1921 layer(boolean glossy) {
        return BloodBodySkinAtlas.layer(glossy);
    }

    /**
     * Draws only the faces paint marked for this page and key, and chooses the stain or gloss band
     * through row.
     */
    void draw(class_4588 vertices, Matrix4f matrix, String key,
              class_630.class_628 cuboid, int page, boolean gloss, int light) {
        int row = gloss ? painted.length + page : page;
        boolean[] faces = page < painted.length ? painted[page].get(key) : null;
        Rect[] layout = rects.get(key);
        if (faces == null || layout == null) return;
        float atlasWidth = BloodBodySkinAtlas.WIDTH;
        float atlasHeight = BloodBodySkinAtlas.HEIGHT;
        for (var quad : ((BloodCuboidAccessor) cuboid).hemodynamics$bloodSides()) {
            // The face is found from the quad's field_21618 vector, so the matching layout
            // rectangle and flag are used.
            class_2350 face = class_2350.method_10147(quad.field_21618.x, quad.field_21618.y, quad.field_21618.z);
            if (!faces[face.ordinal()]) continue;
            Rect rect = layout[face.ordinal()];
            class_2350.class_2351[] axes = BloodBox.inFaceAxes(face.method_10166());
            for (int corner = 0; corner < 4; corner++) {
                var vertex = quad.field_3502[corner];
                CORNERS[corner * 5] = vertex.field_3605.x;
                CORNERS[corner * 5 + 1] = vertex.field_3605.y;
                CORNERS[corner * 5 + 2] = vertex.field_3605.z;
                // Each corner's position along an in-face axis is normalised within the cuboid
                // bounds and scaled into the rectangle, then divided by the atlas size to give UV.
                CORNERS[corner * 5 + 3] = (region.x() + texel(component(vertex, axes[0]), min(cuboid, axes[0]),
                        max(cuboid, axes[0]), rect.x, rect.width)) / atlasWidth;
                CORNERS[corner * 5 + 4] = (region.y() + texel(component(vertex, axes[1]), min(cuboid, axes[1]),
                        max(cuboid, axes[1]), rect.y, rect.height) + row * pageHeight) / atlasHeight;
            }
            for (int corner = 0; corner < 4; corner++) {
                // Corner positions are divided by 16 before the matrix is applied.
                matrix.transform(POSITION.set(CORNERS[corner * 5] / 16.0F, CORNERS[corner * 5 + 1] / 16.0F,
                        CORNERS[corner * 5 + 2] / 16.0F, 1.0F));
                vertices.method_22912(POSITION.x, POSITION.y, POSITION.z)
                        .method_1336(255, 255, 255, 255)
                        .method_22913(CORNERS[corner * 5 + 3], CORNERS[corner * 5 + 4]);
                // A negative light skips writing light for the vertex.
                if (light >= 0) vertices.method_60803(light);
                ClientCompat.endVertex(vertices);
            }
        }
    }

    /**
     * Also needs the key to have a layout, so a true result means texture can look up its
     * rectangle.
     */
    boolean painted(int page, String key, class_2350 face) {
        boolean[] faces = page < painted.length ? painted[page].get(key) : null;
        return faces != null && faces[face.ordinal()] && rects.containsKey(key);
    }

    /**
     * Uses the same UV mapping as draw, but for any local point; the key must have come from
     * create or the lookup throws.
     */
    void texture(String key, class_630.class_628 cuboid, class_2350 face,
                 int page, boolean gloss, Vector3f local, float[] uv) {
        int row = gloss ? painted.length + page : page;
        Rect rect = rects.get(key)[face.ordinal()];
        class_2350.class_2351[] axes = BloodBox.inFaceAxes(face.method_10166());
        uv[0] = (region.x() + texel(local.get(axes[0].ordinal()), min(cuboid, axes[0]),
                max(cuboid, axes[0]), rect.x, rect.width)) / BloodBodySkinAtlas.WIDTH;
        uv[1] = (region.y() + texel(local.get(axes[1].ordinal()), min(cuboid, axes[1]),
                max(cuboid, axes[1]), rect.y, rect.height) + row * pageHeight) / BloodBodySkinAtlas.HEIGHT;
    }

    /**
     * The extent floor of 0.0001 avoids dividing by zero on flat cuboids; for value 3, min 2, max
     * 6, start 10 and size 4 it returns 10 + 0.25·4 = 11.
     */
    private static float texel(float value, float min, float max, int start, int size) {
        float extent = Math.max(0.0001F, max - min);
        return start + class_3532.method_15363((value - min) / extent, 0.0F, 1.0F) * size;
    }

    /**
     * Gives the cuboid bound that texel treats as the low end of each axis; max supplies the other
     * end.
     */
    static float min(class_630.class_628 cuboid, class_2350.class_2351 axis) {
        return switch (axis) {
            case field_11048 -> cuboid.field_3645;
            case field_11052 -> cuboid.field_3644;
            case field_11051 -> cuboid.field_3643;
        };
    }

    static float max(class_630.class_628 cuboid, class_2350.class_2351 axis) {
        return switch (axis) {
            case field_11048 -> cuboid.field_3648;
            case field_11052 -> cuboid.field_3647;
            case field_11051 -> cuboid.field_3646;
        };
    }

    private static float component(class_630.class_618 vertex, class_2350.class_2351 axis) {
        return switch (axis) {
            case field_11048 -> vertex.field_3605.x;
            case field_11052 -> vertex.field_3605.y;
            case field_11051 -> vertex.field_3605.z;
        };
    }

    /**
     * The zeroed pixels are uploaded before the cells go back to the allocator, so the next owner
     * starts on a blank area.
     */
    void close() {
        clear();
        upload();
        BloodBodySkinAtlas.release(region);
    }

    /**
     * Offsets are in texels from the region origin; y counts within a single page.
     */
    private record Rect(int x, int y, int width, int height) {
    }
}
