/*
 * Holds one chunk section's stain tiles and turns them into two vertex buffers, a multiply layer
 * and a gloss layer, with positions relative to the section origin. Tiles join and leave through
 * add and remove, which mark the section dirty. A later rebuild clears the flag, creates both
 * buffers on first need and refills them from every tile through one static scratch mesh that all
 * sections share, so builds run one at a time. close frees the buffers, and a later rebuild
 * creates them again.
 */
package lorvalin.hemodynamics.client.world;

import lorvalin.hemodynamics.client.compat.ClientCompat;
import lorvalin.hemodynamics.compat.SableCompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_291;
import net.minecraft.class_293;
import net.minecraft.class_3532;
import net.minecraft.class_4076;
import net.minecraft.class_4588;

import org.joml.Matrix4f;

/**
 * One chunk section's worth of stain geometry, drawn translated by the section origin.
 * Two buffers — multiply stamp and gloss — rebuilt from the section's tiles when dirty.
 */
final class BloodStainSection {
    /** Inset in atlas texels that keeps samples inside a tile's slot. */
    private static final float UV_INSET = 0.02F;
    /**
     * Static, so every section and both layers reuse this one buffer for each build.
     */
    private static ClientCompat.Mesh mesh;

    /**
     * Block coordinates of the section's corner: the section coordinate shifted left by 4, so
     * section 3 starts at block 48.
     */
    final int originX;
    final int originY;
    final int originZ;
    final class_238 box;
    final boolean plot;
    final Matrix4f draw = new Matrix4f();
    final List<BloodStainTile> tiles = new ArrayList<>();
    class_291 multiply;
    class_291 gloss;
    /**
     * Each flag holds the result of the last upload for its layer; both are false after a rebuild
     * with no tiles or after close.
     */
    boolean hasMultiply;
    boolean hasGloss;
    boolean dirty = true;
    /** Non-null for a contraption bake: the pivot block and axis the part swings around. */
    final class_2338 spinBlock;
    final class_2350.class_2351 spinAxis;

    BloodStainSection(long section) {
        this(section, null, null);
    }

    BloodStainSection(long section, class_2338 spinBlock, class_2350.class_2351 spinAxis) {
        this.spinBlock = spinBlock;
        this.spinAxis = spinAxis;
        this.originX = class_4076.method_18686(section) << 4;
        this.originY = class_4076.method_18689(section) << 4;
        this.originZ = class_4076.method_18690(section) << 4;
        // The section's bounds, widened by a small margin.
        var world = BloodStainClient.world();
        // The box runs 0.1 past each side of the 16-block cube, so origin 48 spans 47.9 to 64.1.
        this.box = new class_238(originX - 0.1, originY - 0.1, originZ - 0.1,
            originX + 16.1, originY + 16.1, originZ + 16.1);
        // False when no world is loaded at construction.
        this.plot = world != null && SableCompat.inPlot(world, originX, originZ);
    }

    void rebuild() {
        dirty = false;
        // With no tiles, the buffers stay allocated but are flagged as having nothing to draw.
        if (tiles.isEmpty()) {
            hasMultiply = false;
            hasGloss = false;
            return;
        }
        // Both buffers are created together, so a null multiply means gloss is null too; close
        // keeps this by clearing both.
        if (multiply == null) {
            multiply = new class_291(class_291.class_8555.field_44793);
            gloss = new class_291(class_291.class_8555.field_44793);
        }
        hasMultiply = build(multiply, BloodStainAtlas.multiplyLayer(), false);
        hasGloss = build(gloss, BloodStainAtlas.glossLayer(), true);
    }

    private boolean build(class_291 vbo, class_1921 layer, boolean isGloss) {
        var buffer = mesh();
        var consumer = buffer.begin(class_293.class_5596.field_27382, layer.method_23031());
        for (var tile : tiles) {
            int[] color = isGloss ? tile.stain.glossColor : tile.stain.tintColor;
            // A colour with zero alpha emits no quads for this tile in this layer.
            if (color[3] == 0) continue;
            // Dividing by the atlas size turns the texel inset into UV units, which pulls each
            // edge of the slot rectangle inward.
            float inset = UV_INSET / BloodStainAtlas.SIZE;
            float u0 = tile.slot.x() / (float) BloodStainAtlas.SIZE + inset;
            float v0 = tile.slot.y() / (float) BloodStainAtlas.SIZE + inset;
            float u1 = (tile.slot.x() + BloodStainAtlas.TILE) / (float) BloodStainAtlas.SIZE - inset;
            float v1 = (tile.slot.y() + BloodStainAtlas.TILE) / (float) BloodStainAtlas.SIZE - inset;
            // uvs holds two floats per corner. Each tile-local value in 0..1 is interpolated into
            // the inset slot rectangle.
            for (int corner = 0; corner < tile.uvs.length / 2; corner++) {
                vertex(consumer, tile, corner, class_3532.method_16439(tile.uvs[corner * 2], u0, u1),
                    class_3532.method_16439(tile.uvs[corner * 2 + 1], v0, v1), color, isGloss);
            }
        }
        return buffer.upload(vbo);
    }

    private static void vertex(class_4588 consumer, BloodStainTile tile, int corner,
                               float u, float v, int[] color, boolean isGloss) {
        consumer.method_22912(tile.corners[corner * 3], tile.corners[corner * 3 + 1], tile.corners[corner * 3 + 2])
            .method_1336(color[0], color[1], color[2], color[3])
            .method_22913(u, v);
        // Only gloss vertices carry light: the fixed packed value 0xf000f0 for glowing stains,
        // otherwise the light sampled for the tile.
        if (isGloss) consumer.method_60803(tile.stain.glows ? 0xf000f0 : tile.light);
        ClientCompat.endVertex(consumer);
    }

    /** The shared scratch buffer all sections build into, created on first use. */
    private static ClientCompat.Mesh mesh() {
        if (mesh == null) mesh = new ClientCompat.Mesh(65536);
        return mesh;
    }

    void add(BloodStainTile tile) {
        tiles.add(tile);
        dirty = true;
    }

    void remove(BloodStainTile tile) {
        // Dirty is set only when the tile was actually in this section.
        if (tiles.remove(tile)) dirty = true;
    }

    void close() {
        if (multiply != null) {
            multiply.close();
            gloss.close();
            multiply = null;
            gloss = null;
        }
        this.hasMultiply = false;
        this.hasGloss = false;
    }
}
