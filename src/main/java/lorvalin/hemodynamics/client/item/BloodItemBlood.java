package lorvalin.hemodynamics.client.item;

import lorvalin.hemodynamics.Hemodynamics;
import lorvalin.hemodynamics.client.blood.BloodColors;
import lorvalin.hemodynamics.client.body.BloodBodyDraw;
import lorvalin.hemodynamics.client.body.BloodHandBlood;
import lorvalin.hemodynamics.client.config.BloodGraphics;
import lorvalin.hemodynamics.client.render.BloodRenderLayers;
import lorvalin.hemodynamics.client.render.BloodVertexTee;
import lorvalin.hemodynamics.config.HemodynamicsConfig;
import lorvalin.hemodynamics.debug.BloodPerf;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.function.LongPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1058;
import net.minecraft.class_1088;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4722;

/**
 * Blood on held items: each held item gets a mask tile in one of two small dynamic
 * atlases, and its draw is copied into overlay layers that sample that tile.
 */
public final class BloodItemBlood {
    /**
     * Takes the first resource id printed as "Optional[namespace:path]" in a layer's string form.
     * A layer whose string holds no such id yields null.
     */
    private static final Pattern TEXTURE = Pattern.compile("Optional\\[([a-z0-9_.-]+:[a-z0-9_./-]+)\\]");

    /**
     * Beyond this distance from the camera, items are drawn without blood.
     */
    private static final double ITEM_RENDER_DISTANCE = 24.0D;

    /**
     * Masks for items drawn from a texture atlas, one 16x16 tile each.
     */
    private static final Atlas SPRITES = new Atlas(Hemodynamics.id("dynamic/blood_items"), 16);

    /**
     * Masks for items drawn from their own texture, one 64x64 tile each.
     */
    private static final Atlas TEXTURES = new Atlas(Hemodynamics.id("dynamic/blood_textures"), 64);
    /**
     * Texture sizes by name, filled once per name and never evicted. A texture that could not be
     * read stays cached at the full tile size.
     */
    private static final Map<String, int[]> SIZES = new HashMap<>();

    private BloodItemBlood() {
    }

    /**
     * The overlay layers of both atlases.
     */
    public static class_1921[] layers() {
        return new class_1921[]{SPRITES.multiply, SPRITES.gloss, TEXTURES.multiply, TEXTURES.gloss};
    }

    /**
     * The consumers an item is drawn into, with the holder's blood copied on top where
     * the item is in one of its hands.
     */
    public static class_4597 consumers(class_1309 holder, class_1799 stack, class_4597 buffer,
                                       int packedLight) {
        // Timed in a finally block, so early returns and exceptions are counted as well.
        final long started = System.nanoTime();
        try {
            return consumersTimed(holder, stack, buffer, packedLight);
        } finally {
            BloodPerf.CLIENT_ITEM_RENDER.end(started);
        }
    }

    private static class_4597 consumersTimed(class_1309 holder, class_1799 stack, class_4597 buffer,
                                             int packedLight) {
        // The distance test compares squared lengths, so 24 blocks becomes 576.
        if (holder == null || stack.method_7960() || holder.method_5767()
                || !HemodynamicsConfig.get().renderBlood || !BloodGraphics.get().itemBlood
                || class_310.method_1551().field_1773.method_19418().method_19326()
                .method_1025(holder.method_19538()) > ITEM_RENDER_DISTANCE * ITEM_RENDER_DISTANCE) {
            return buffer;
        }
        // Hands are matched by identity, so only the exact stack instance counts. An equal copy
        // gets slot -1.
        final int slot = stack == holder.method_6047() ? 0
                : stack == holder.method_6079() ? 1 : -1;
        if (slot < 0) {
            // Only an item in one of the holder's hands carries blood.
            return buffer;
        }
        final BloodHandBlood blood = BloodHandBlood.held(holder, slot, stack);
        if (blood == null) {
            return buffer;
        }
        return BloodVertexTee.copying(buffer, layer -> {
            final Ink ink = ink(holder.method_5628(), slot, blood, packedLight, layer);
            // With no free tile, the layer gets no overlay consumers and the item is drawn without
            // blood.
            return ink == null ? new class_4588[0] : new class_4588[]{
                    new BloodItemOverlay(buffer, ink.multiply(), ink.u(), ink.v(), ink.spanU(), ink.spanV(),
                            ink.tint(), -1, ink.canvas()),
                    new BloodItemOverlay(buffer, ink.glossLayer(), ink.u(), ink.v(),
                            ink.spanU(), ink.spanV(), ink.gloss(), ink.glossLight(), ink.canvas())
            };
        });
    }

    /**
     * As {@link #consumers}, with the holder looked up from the stack.
     */
    public static class_4597 heldConsumers(class_1799 stack, class_4597 buffer, int packedLight) {
        final class_1309 holder = BloodBodyDraw.holding(stack);
        return holder == null ? buffer : consumers(holder, stack, buffer, packedLight);
    }

    /**
     * Everything the two overlay passes of one drawn layer need.
     */
    public record Ink(class_1921 multiply, class_1921 glossLayer, float u, float v, float spanU, float spanV,
                      int[] tint, int[] gloss, int glossLight, class_1058[] canvas) {
    }

    public static class_1921 layer(class_1921 drawn, boolean gloss) {
        final Atlas atlas = atlas(drawn);
        return gloss ? atlas.gloss : atlas.multiply;
    }

    /**
     * Resolves one held item's blood for one drawn layer, or null where the atlas has
     * no free tile left.
     */
    public static Ink ink(int entity, int slot, BloodHandBlood blood, int light, class_1921 drawn) {
        final Atlas atlas = atlas(drawn);
        final class_1058[] canvas = canvas(drawn);
        // The mask is sized after the canvas sprite, the atlas tile, or the texture file.
        final int[] size = canvas != null
                ? new int[]{Math.min(TEXTURES.tile, canvas[0].method_45851().method_45807()),
                Math.min(TEXTURES.tile, canvas[0].method_45851().method_45815())}
                : atlas == SPRITES ? new int[]{SPRITES.tile, SPRITES.tile} : size(texture(drawn));
        // The key combines entity and hand, so each hand holds at most one tile in each atlas.
        final Atlas.Mask mask = atlas.mask(key(entity, slot), blood, size[0], size[1]);
        if (mask == null) {
            return null;
        }
        final float[] surface = BloodColors.surface(blood.dryness(), blood.type());
        // Pass 0 is the multiply colour, pass 1 the gloss colour weighted by surface[6].
        final int[][] tint = new int[2][];
        // Example: a surface[6] of 0.5 and a surface[3] of 0.8 give a gloss red of
        // round(0.8*0.5*255) = 102 and an alpha of 128. Pass 0 always has alpha 255.
        for (int pass = 0; pass < 2; pass++) {
            final float weight = pass == 1 ? surface[6] : 1.0f;
            tint[pass] = new int[]{
                    Math.round((pass == 1 ? surface[3] : surface[0]) * weight * 255.0f),
                    Math.round((pass == 1 ? surface[4] : surface[1]) * weight * 255.0f),
                    Math.round((pass == 1 ? surface[5] : surface[2]) * weight * 255.0f), Math.round(weight * 255.0f)
            };
        }
        // The spans are the mask's share of the 256-pixel atlas: a 32x16 mask spans 0.125 by
        // 0.0625.
        return new Ink(atlas.multiply, atlas.gloss,
                atlas.u(mask.slot), atlas.v(mask.slot),
                size[0] / (float) Atlas.SIZE, size[1] / (float) Atlas.SIZE,
                tint[0], tint[1],
                // Glowing blood is drawn at full brightness.
                BloodColors.glows(blood.type(), blood.dryness()) ? 15728880 : light,
                canvas);
    }

    private static Atlas atlas(class_1921 drawn) {
        // Layers with no texture id, or with an atlas path, use the 16-pixel tiles. Their own
        // textures and the canvas sheet use the 64-pixel tiles.
        final String texture = texture(drawn);
        return canvas(drawn) == null && (texture == null || texture.contains("textures/atlas/"))
                ? SPRITES : TEXTURES;
    }

    /**
     * The sprites a layer drawn from the sheet in class_4722.field_21707 is split into.
     */
    private static class_1058[] canvas(class_1921 drawn) {
        // The sheet id is compared as a string with the id parsed from the layer.
        return class_4722.field_21707.toString().equals(texture(drawn))
                ? new class_1058[]{class_1088.field_21557.method_24148(), class_1088.field_21558.method_24148()}
                : null;
    }

    private static String texture(class_1921 layer) {
        final Matcher found = TEXTURE.matcher(layer.toString());
        return found.find() ? found.group(1) : null;
    }

    /**
     * The size of a texture, read from its PNG header and capped at the tile size;
     * the full tile where it cannot be read.
     */
    private static int[] size(String texture) {
        // String.valueOf turns a null texture into the key "null", which gets the full tile size
        // without any lookup.
        return SIZES.computeIfAbsent(String.valueOf(texture), name -> {
            final int[] size = {TEXTURES.tile, TEXTURES.tile};
            final class_2960 id = name.equals("null") ? null : class_2960.method_12829(name);
            final Optional<class_3298> resource = id == null ? Optional.empty()
                    : class_310.method_1551().method_1478().method_14486(id);
            if (resource.isPresent()) {
                try (InputStream stream = resource.get().method_14482()) {
                    // A PNG's first 24 bytes end with the width and height as big-endian ints at
                    // offsets 16 and 20. A shorter stream keeps the full tile.
                    final byte[] header = stream.readNBytes(24);
                    if (header.length == 24) {
                        size[0] = Math.min(TEXTURES.tile, readInt(header, 16));
                        size[1] = Math.min(TEXTURES.tile, readInt(header, 20));
                    }
                } catch (IOException unreadable) {
                    Hemodynamics.LOGGER.debug("Could not read the size of {}", name, unreadable);
                }
            }
            return size;
        });
    }

    /**
     * Frees the tiles of every key the predicate rejects.
     */
    public static void prune(LongPredicate keep) {
        SPRITES.prune(keep);
        TEXTURES.prune(keep);
    }

    public static void clear() {
        SPRITES.clear();
        TEXTURES.clear();
    }

    private static int readInt(byte[] bytes, int at) {
        return ((bytes[at] & 0xFF) << 24) | ((bytes[at + 1] & 0xFF) << 16)
                | ((bytes[at + 2] & 0xFF) << 8) | (bytes[at + 3] & 0xFF);
    }

    static long key(int entity, int slot) {
        // The slot is 0 or 1 and fits in the two low bits: entity 5 with slot 1 gives 21.
        return ((long) entity << 2) | slot;
    }

    public static void prepare() {
        SPRITES.ensure();
        TEXTURES.ensure();
    }

    /**
     * A 256x256 dynamic texture split into square tiles, one per held item.
     */
    private static final class Atlas {
        private static final int SIZE = 256;

        private final class_2960 id;
        private final int tile;
        private final class_1921 multiply;
        private final class_1921 gloss;
        private final ArrayDeque<Integer> free = new ArrayDeque<>();
        private final Map<Long, Mask> masks = new HashMap<>();

        private class_1043 texture;

        private Atlas(class_2960 id, int tile) {
            this.id = id;
            this.tile = tile;
            multiply = BloodRenderLayers.exactStains(id);
            gloss = BloodRenderLayers.exactGloss(id);
        }

        private float u(int slot) {
            // Tiles run row by row. With 64-pixel tiles a row holds 4, so slot 5 sits at u 0.25
            // and v 0.25.
            return (slot % (SIZE / tile)) * tile / (float) SIZE;
        }

        private float v(int slot) {
            return (slot / (SIZE / tile)) * tile / (float) SIZE;
        }

        private Mask mask(long key, BloodHandBlood blood, int width, int height) {
            // ensure() comes first so the free list is filled before it is read.
            ensure();
            Mask existing = masks.get(key);
            // A tile is repainted only when intensity, seed or size changes. An equal signature
            // reuses the painted tile as it is.
            final int signature = ((Float.floatToIntBits(blood.intensity()) * 31 + blood.seed()) * 31
                    + width) * 31 + height;
            if (existing != null && existing.signature == signature) {
                return existing;
            }
            // A key that already holds a tile keeps it when repainted. Only a new key takes a
            // tile, and none is given once all are in use.
            if (existing == null) {
                if (free.isEmpty()) {
                    return null;
                }
                existing = new Mask(free.pop());
                masks.put(key, existing);
            }
            existing.signature = signature;
            paint(existing.slot, blood, width, height);
            return existing;
        }

        private void paint(int slot, BloodHandBlood blood, int width, int height) {
            final class_1011 pixels = texture.method_4525();
            if (pixels == null) {
                return;
            }

            final int ox = (slot % (SIZE / tile)) * tile;
            final int oy = (slot / (SIZE / tile)) * tile;
            final int[] mask = BloodItemMask.pixels(blood.intensity(), blood.seed(), width, height);

            // The whole tile is rewritten, as the part not under the item is cleared too.
            for (int y = 0; y < tile; y++) {
                for (int x = 0; x < tile; x++) {
                    pixels.method_4305(ox + x, oy + y, x < width && y < height ? mask[y * width + x] : 0);
                }
            }
            // Only this tile is uploaded.
            texture.method_23207();
            pixels.method_22619(0, ox, oy, ox, oy, tile, tile, false, false, false, false);
        }

        private void prune(LongPredicate keep) {
            final Iterator<Map.Entry<Long, Mask>> items = masks.entrySet().iterator();
            while (items.hasNext()) {
                final Map.Entry<Long, Mask> item = items.next();
                if (!keep.test(item.getKey())) {
                    // Freed slots go to the front of the list and are handed out next. Their old
                    // pixels stay until painted again, and painting rewrites the whole tile.
                    free.push(item.getValue().slot);
                    items.remove();
                }
            }
        }

        private void clear() {
            // The texture is kept. Every slot counts as free again and is repainted on its next
            // use.
            masks.clear();
            resetFreeList();
        }

        private void ensure() {
            if (texture == null) {
                texture = new class_1043(SIZE, SIZE, true);
                class_310.method_1551().method_1531().method_4616(id, texture);
                resetFreeList();
            }
        }

        private void resetFreeList() {
            free.clear();
            // Slots are pushed from the last one down, so slot 0 is popped first. That gives 256
            // tiles of 16 pixels, or 16 tiles of 64.
            for (int slot = (SIZE / tile) * (SIZE / tile) - 1; slot >= 0; slot--) {
                free.push(slot);
            }
        }

        private static final class Mask {
            private final int slot;
            private int signature;

            private Mask(int slot) {
                this.slot = slot;
            }
        }
    }
}
