/*
 * Keeps the client side of one blood stain: the latest snapshot, the surface pixels flooded from
 * its blobs on a small background pool, and the atlas tiles those pixels are painted into. tick
 * quantises dryness and wash, refreshes light and checks that tiles still match the blocks.
 * needsFlood and canFlood gate schedule, and a later collect takes the finished result and
 * rebuilds pixels and bounds. reveal paints due pixels into tiles and uploads the dirty ones,
 * while coat stains skip flooding and mask the block model's sprites in drawCoat. floodAll is the
 * shared request for a full rebuild, and floodsInFlight is counted across all stains.
 */
package lorvalin.hemodynamics.client.world;

import lorvalin.hemodynamics.blood.BloodBlob;
import lorvalin.hemodynamics.blood.BloodStainSnapshot;
import lorvalin.hemodynamics.client.blood.BloodColors;
import lorvalin.hemodynamics.client.config.BloodGraphics;
import lorvalin.hemodynamics.compat.CreateCompat;
import lorvalin.hemodynamics.compat.SableCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_1922;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_7764;
import net.minecraft.class_777;

final class BloodClientStain {
    /**
     * Periodic checks run on ticks where id plus tick is a multiple of this, so each stain gets
     * its own phase.
     */
    static final int VALIDATE_TICKS = 40;
    private static final int LIGHT_REFRESH_TICKS = 20;

    /**
     * Dryness and wash are quantised into steps so tiles are only repainted when a step changes.
     */
    private static final int DRY_STEPS = 12;
    private static final int WASH_STEPS = 64;
    /**
     * Width, in rank units, of the lighter band just ahead of the wash line.
     */
    private static final float WASH_FRONT = 0.12f;
    /**
     * Largest share by which wash lightens tone and cuts alpha, reached at full wash.
     */
    private static final float WASH_THINNING = 0.55f;

    /**
     * Cap on floods submitted but not yet collected, across all stains.
     */
    private static final int MAX_FLOODS_IN_FLIGHT = 24;
    /**
     * A quarter of the cores clamped to one or two threads, e.g. 8 cores give 2 and 4 cores give
     * 1; daemon threads do not keep the JVM alive.
     */
    private static final ExecutorService FLOODS = Executors.newFixedThreadPool(
            Math.max(1, Math.min(2, Runtime.getRuntime().availableProcessors() / 4)),
            task -> {
                Thread thread = new Thread(task, "Hemodynamics flood");
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            }
    );
    /**
     * Changed only in schedule, collect and release: raised on submit, lowered once when the
     * future is collected or cancelled.
     */
    private static int floodsInFlight;

    final BloodStainSpace space;
    BloodStainSnapshot snapshot;
    final long chunk;
    final boolean plot;
    /**
     * Client tick when the last snapshot arrived; elapsed counts from here.
     */
    private long received;

    BloodStainPixels pixels;
    /**
     * Number of pixels already written, in pixel order; reveal stops at the first pixel not yet
     * due, so it relies on pixels being ordered by appear time.
     */
    private int revealed;
    final Map<BloodStainTile.Key, BloodStainTile> tiles = new HashMap<>();
    private class_238 bounds;
    class_238 reach;

    /**
     * Blobs the current pixels came from; while the snapshot's blobs still begin with this list,
     * new blobs are flooded and appended alone.
     */
    private List<BloodBlob> flooded = List.of();
    boolean floodAll = true;
    /**
     * Future of the running flood, or null when none is in flight.
     */
    private Future<Flooded> pending;

    /**
     * Starting at -1 makes the first tick always compute colours.
     */
    private int dryStep = -1;
    private int washStep;
    /**
     * Wash step the tile contents currently show.
     */
    private int washApplied;

    private long retryFloodAt;
    private boolean missingTiles;

    final int[] tintColor = new int[4];
    final int[] glossColor = new int[4];
    boolean glows;
    /**
     * Starting at -1 makes the first drawCoat build the coat.
     */
    private float coatCover = -1f;
    /**
     * Flowing option at the last schedule; a change forces a full flood.
     */
    private boolean flowSetting;

    /**
     * Worker result: the new pixels, the whole blob list at submit time, and whether they replace
     * or extend the old pixels.
     */
    private record Flooded(List<BloodSurfaceFlood.Pixel> pixels, List<BloodBlob> blobs, boolean all) {
    }

    BloodClientStain(BloodStainSpace space, BloodStainSnapshot snapshot) {
        this.space = space;
        this.chunk = snapshot.chunk();
        // Only world-space stains with a loaded client world can be plot stains.
        this.plot = space.isWorld() && BloodStainClient.world() != null
                && SableCompat.inPlot(BloodStainClient.world(), snapshot.origin().field_1352, snapshot.origin().field_1350);
        apply(snapshot);
    }

    boolean moving() {
        return plot || !space.isWorld();
    }

    class_243 worldOrigin(class_638 level, float partial) {
        if (!space.isWorld()) {
            return space.entity == null
                    ? snapshot.origin()
                    : CreateCompat.toWorld(space.entity, snapshot.origin(), partial);
        }
        return plot ? SableCompat.project(level, snapshot.origin()) : snapshot.origin();
    }

    void apply(BloodStainSnapshot snapshot) {
        this.snapshot = snapshot;
        this.received = BloodStainClient.ticks();
        // New blobs that don't extend the flooded list can't be appended, so a full flood is
        // needed.
        if (!startsWith(snapshot.blobs(), flooded)) {
            floodAll = true;
        }
        // Radius starts at half a block and grows to cover each blob: offsets (3, 4) with reach 1
        // give 5 + 1 + 0.5 = 6.5, so reach spans the origin ±6.5.
        double half = 0.5;
        for (var blob : snapshot.blobs()) {
            half = Math.max(half, Math.hypot(blob.offsetU(), blob.offsetV()) + blob.reach() + 0.5);
        }
        this.reach = new class_238(snapshot.origin(), snapshot.origin()).method_1014(half);
    }

    private float elapsed() {
        return BloodStainClient.ticks() - received;
    }

    void tick(class_638 level) {
        float elapsed = elapsed();

        // Dryness 0.5 gives step 6 of 12.
        int dry = (int) (snapshot.dryness(elapsed) * DRY_STEPS);
        boolean glowing = BloodColors.glows(snapshot.type(), dry / (float) DRY_STEPS);
        if (glowing != glows) {
            glows = glowing;
            // Glow changes how sections are meshed, so every tile's section is marked dirty.
            tiles.values().forEach(tile -> tile.section.dirty = true);
        }
        if (dry != dryStep) {
            dryStep = dry;
            float[] shade = BloodColors.surface(dry / (float) DRY_STEPS, snapshot.type());
            tintColor[0] = Math.round(shade[0] * 255f);
            tintColor[1] = Math.round(shade[1] * 255f);
            tintColor[2] = Math.round(shade[2] * 255f);
            tintColor[3] = 255;
            // Gloss RGB is premultiplied by the gloss alpha in shade[6].
            glossColor[0] = Math.round(shade[3] * shade[6] * 255f);
            glossColor[1] = Math.round(shade[4] * shade[6] * 255f);
            glossColor[2] = Math.round(shade[5] * shade[6] * 255f);
            glossColor[3] = Math.round(shade[6] * 255f);
            tiles.values().forEach(tile -> tile.section.dirty = true);
        }
        // Clamped so washStep never exceeds WASH_STEPS, whatever washAt returns.
        washStep = Math.min(WASH_STEPS, (int) (snapshot.washAt(elapsed) * WASH_STEPS));
        long slice = snapshot.id() + BloodStainClient.ticks();
        if (missingTiles && slice % VALIDATE_TICKS == 0 && BloodStainAtlas.hasFree()) {
            missingTiles = false;
            // Setting -1 never equals a wash step, so the next reveal rewrites every revealed
            // pixel into whatever tiles can now be allocated. A coat's cover is never -1, so the
            // next drawCoat redraws it the same way.
            washApplied = -1;
            coatCover = -1f;
        }
        // Checked only when no flood is pending, since schedule records the setting when it
        // submits.
        if (pixels != null && pending == null && flowSetting != BloodGraphics.get().flowing) {
            floodAll = true;
        }
        // With no tiles, validation and light refresh have nothing to act on.
        if (tiles.isEmpty()) return;

        // A changed block or front block under any tile means the surface may have moved, so the
        // stain floods again.
        if (pixels != null && slice % VALIDATE_TICKS == 0 && !stillBacked(level)) {
            floodAll = true;
        }
        if (slice % LIGHT_REFRESH_TICKS == 0) {
            tiles.values().forEach(tile -> {
                int light = space.light(level, tile.front);
                if (light != tile.light) {
                    tile.light = light;
                    tile.section.dirty = true;
                }
            });
        }
    }

    boolean needsFlood() {
        // A flood is due for a full rebuild, when there are no pixels, or when blobs exist past
        // the flooded prefix, and only after any retry wait.
        return pending == null && BloodStainClient.ticks() >= retryFloodAt
                && (floodAll || pixels == null || flooded.size() < snapshot.blobs().size());
    }

    void schedule(class_638 level) {
        boolean whole = floodAll || pixels == null;
        // The worker gets an immutable copy, so a later apply can't change the list it floods.
        List<BloodBlob> frozen = List.copyOf(snapshot.blobs());
        // A partial flood covers only blobs past the flooded prefix: with 5 flooded and 7 present,
        // it floods blobs 5 and 6.
        List<BloodBlob> work = whole ? frozen : frozen.subList(flooded.size(), frozen.size());
        BloodStainSnapshot subset = new BloodStainSnapshot(
                snapshot.id(), snapshot.face(), snapshot.origin(), snapshot.age(),
                snapshot.dryingTicks(), snapshot.fadeTicks(), snapshot.wash(), snapshot.washRate(),
                List.copyOf(work), snapshot.type());
        floodAll = false;
        floodsInFlight++;
        // The block view is taken here, on the calling thread, and handed to the worker.
        class_1922 view = space.blocks(level);
        flowSetting = BloodGraphics.get().flowing;
        // Flow is only used for world-space stains outside a plot.
        boolean flowing = flowSetting && space.isWorld() && !plot;
        pending = FLOODS.submit(() -> {
            try {
                return new Flooded(BloodSurfaceFlood.flood(view, subset, flowing), frozen, whole);
            } catch (RuntimeException chunksShifted) {
                return null;
            }
        });
    }

    void collect() {
        // Never blocks: it returns until the worker has finished.
        if (pending == null || !pending.isDone()) {
            return;
        }
        Flooded finished;
        try {
            finished = pending.get();
        } catch (InterruptedException | ExecutionException ignored) {
            finished = null;
        }
        pending = null;
        floodsInFlight--;
        // The result is dropped if the worker failed, if apply replaced the blobs meanwhile, or if
        // a partial result has no base pixels because release ran.
        if (finished == null || !startsWith(snapshot.blobs(), finished.blobs())
                || !finished.all() && pixels == null) {
            floodAll = true;
            return;
        }
        List<BloodSurfaceFlood.Pixel> all;
        if (finished.all()) {
            // A full result replaces everything, so old tiles go back to the atlas first.
            releaseTiles();
            all = finished.pixels();
        } else {
            // Old pixels stay first, so the new blobs' pixels come after them.
            all = pixels.toList();
            all.addAll(finished.pixels());
        }
        pixels = new BloodStainPixels(all, (int) snapshot.id());
        flooded = finished.blobs();
        // An empty flood is retried in full after 40 ticks rather than on every tick.
        if (pixels.count == 0) {
            floodAll = true;
            retryFloodAt = BloodStainClient.ticks() + VALIDATE_TICKS;
        }
        // Reveal restarts at the first pixel; combine keeps the lower tone and the higher alpha,
        // so rewriting a pixel a tile already holds leaves it about the same.
        revealed = 0;
        washApplied = 0;
        bounds = null;
        for (int i = 0; i < pixels.count; i++) {
            // Pixel coordinates are in sixteenths of a block, so x = 35 spans 2.1875 to 2.25.
            class_238 cell = new class_238(pixels.x[i] / 16.0, pixels.y[i] / 16.0, pixels.z[i] / 16.0,
                    (pixels.x[i] + 1) / 16.0, (pixels.y[i] + 1) / 16.0, (pixels.z[i] + 1) / 16.0);
            bounds = bounds == null ? cell : bounds.method_991(cell);
        }
        if (bounds != null) bounds = bounds.method_1014(0.05);
    }

    private static boolean startsWith(List<BloodBlob> full, List<BloodBlob> prefix) {
        // Holds when the prefix is as long as or shorter than the full list and equal to its
        // start; an empty prefix always holds.
        return prefix.size() <= full.size() && full.subList(0, prefix.size()).equals(prefix);
    }

    void reveal(class_638 view, float partialTick) {
        // The partial tick lets pixels appear between ticks.
        float age = snapshot.age() + elapsed() + partialTick;

        // After a wash step change, tiles are cleared and every revealed pixel is rewritten,
        // because combine can only darken and thicken and so cannot remove washed pixels.
        if (washApplied != washStep) {
            washApplied = washStep;
            tiles.values().forEach(tile -> {
                Arrays.fill(tile.pixels, 0);
                tile.dirty = true;
            });
            for (int i = 0; i < revealed; i++) {
                write(view, i);
            }
        }

        while (revealed < pixels.count && pixels.appear[revealed] <= age) {
            write(view, revealed++);
        }
        upload();
    }

    /**
     * Only tiles changed since their last upload are sent to the atlas.
     */
    private void upload() {
        tiles.values().forEach(tile -> {
            if (tile.dirty) {
                tile.dirty = false;
                BloodStainAtlas.upload(tile.slot, tile.pixels);
            }
        });
    }

    boolean coat() {
        // Whether the stain is a coat is decided by its first blob.
        return snapshot.blobs().get(0).coat();
    }

    void drawCoat(class_638 view) {
        var blob = snapshot.blobs().get(0);
        // Wash shrinks the coat: radius 0.8 at wash step 16 gives 0.8 × 0.75 = 0.6.
        float cover = blob.radius() * (1f - washStep / (float) WASH_STEPS);
        // floodAll also asks for the coat to be rebuilt, for instance after release.
        if (floodAll || cover != coatCover) {
            floodAll = false;
            coatCover = cover;
            releaseTiles();
            coatModel(view, cover);
        }
        upload();
    }

    /**
     * The six faces, then null, which fetches the model's quads not tied to a face.
     */
    private static final class_2350[] MODEL_SIDES = {
            class_2350.field_11033, class_2350.field_11036, class_2350.field_11043,
            class_2350.field_11035, class_2350.field_11039, class_2350.field_11034, null};

    private void coatModel(class_638 view, float cover) {
        class_2338 block = class_2338.method_49638(snapshot.origin());
        class_1922 blocks = space.blocks(view);
        class_2680 state = blocks.method_8320(block);
        class_1087 model = class_310.method_1551().method_1541().method_3349(state);
        class_5819 random = class_5819.method_43047();
        Map<class_1058, List<class_777>> bySprite = new LinkedHashMap<>();
        for (class_2350 side : MODEL_SIDES) {
            // Reseeding before each side makes the random model choice repeat for this block
            // position.
            random.method_43052(state.method_26190(block));
            for (class_777 quad : model.method_4707(state, side, random)) {
                bySprite.computeIfAbsent(quad.method_35788(), sprite -> new ArrayList<>()).add(quad);
            }
        }
        class_243 offset = state.method_26226(blocks, block);
        bounds = new class_238(block);
        // Keys start at MODEL_SIDES.length, one per sprite group, so each group gets its own tile
        // key for the block.
        int layer = MODEL_SIDES.length;
        for (var group : bySprite.entrySet()) {
            BloodStainAtlas.Slot slot = BloodStainAtlas.allocate();
            // Out of atlas slots: the remaining groups are skipped, and tick retries the coat once
            // a slot frees up.
            if (slot == null) {
                missingTiles = true;
                return;
            }
            var tile = BloodStainTile.onModel(this, view, block, slot, group.getKey(), group.getValue(), offset);
            mask(tile, group.getKey().method_45851(), cover);
            tiles.put(new BloodStainTile.Key(block.method_10063(), layer++, 0), tile);
        }
    }

    private void mask(BloodStainTile tile, class_7764 sprite, float cover) {
        int seed = snapshot.blobs().get(0).seed();
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // Each cell of the 16×16 tile tests the sprite at the matching texel; on a 32-wide
                // sprite, cell 8 reads texel 16. Cells that pass the test stay empty.
                if (sprite.method_45810(0, x * sprite.method_45807() / 16, y * sprite.method_45815() / 16)) {
                    continue;
                }
                float blotch = (float) BloodColors.valueNoise(x, y, 0, seed);
                // Noise above cover leaves the cell empty, so a smaller cover paints fewer cells.
                if (blotch > cover) {
                    continue;
                }
                // Tone runs from 0.60 at zero noise to 0.85 at noise equal to cover; the floor of
                // 0.01 avoids dividing by zero.
                tile.pixels[y * 16 + x] = color(0.60f + 0.25f * blotch / Math.max(cover, 0.01f), 0.9f);
                tile.dirty = true;
            }
        }
    }

    private void write(class_638 view, int i) {
        float wash = washApplied / (float) WASH_STEPS;
        // Rank 0..255 maps to 0..1, and pixels ranked below the wash line are gone: wash 0.25
        // removes ranks below about 64.
        float order = (pixels.rank[i] & 0xFF) / 255f;
        if (wash > 0f && order < wash) {
            return;
        }
        BloodStainTile tile = tile(view, i);
        if (tile == null) {
            return;
        }
        float value = (pixels.tone[i] & 0xFF) / 255f;
        float alpha = (pixels.alpha[i] & 0xFF) / 255f;

        if (wash > 0f) {
            // Thinning grows as the square root of wash: wash 0.25 gives 0.5 × 0.55 = 0.275,
            // moving tone 27.5% toward 1 and scaling alpha by 0.725.
            float thinned = class_3532.method_15355(wash) * WASH_THINNING;
            value = class_3532.method_16439(thinned, value, 1f);
            alpha *= 1f - thinned;
        }

        // Pixels up to 0.12 above the wash line form a band, with front 1 at the line and 0 at the
        // band edge, that lightens tone by up to 60% and cuts alpha by up to 45%.
        if (wash > 0f && order < wash + WASH_FRONT) {
            float front = 1f - (order - wash) / WASH_FRONT;
            value = class_3532.method_16439(front * 0.6f, value, 1f);
            alpha *= 1f - front * 0.45f;
        }
        int cell = index(i);
        tile.pixels[cell] = combine(tile.pixels[cell], value, alpha);
        tile.dirty = true;
    }

    private BloodStainTile tile(class_638 view, int i) {
        class_2350 face = class_2350.method_10143(pixels.face[i]);
        // The pixel's coordinate along its face's axis picks the plane inside the block.
        return tileAt(view, i, face, switch (face.method_10166()) {
            case field_11048 -> pixels.x[i];
            case field_11052 -> pixels.y[i];
            case field_11051 -> pixels.z[i];
        });
    }

    private BloodStainTile tileAt(class_638 view, int i, class_2350 face, int coordinate) {
        // Positive-facing pixels sit one sixteenth further on, so sub-position 15 on such a face
        // lands on plane 16, the block's far side.
        int plane = (coordinate & 15) + (face.method_10171() == class_2350.class_2352.field_11056 ? 1 : 0);
        // Shifting right floors negative coordinates too: -1 lands in block -1.
        class_2338 block = new class_2338(pixels.x[i] >> 4, pixels.y[i] >> 4, pixels.z[i] >> 4);
        // When no slot is free the mapping function returns null, and computeIfAbsent stores
        // nothing, so a later pixel for this key tries to allocate again.
        return tiles.computeIfAbsent(new BloodStainTile.Key(block.method_10063(), face.method_10146(), plane), key -> {
            BloodStainAtlas.Slot slot = BloodStainAtlas.allocate();
            if (slot == null) {
                missingTiles = true;
                return null;
            }
            return BloodStainTile.onFace(this, view, block, face, plane, slot);
        });
    }

    private int index(int i) {
        class_2350 face = class_2350.method_10143(pixels.face[i]);
        // X-axis faces use z for u, Y-axis faces use z for v, and the others use x and flipped y,
        // so v counts downward within the block.
        int u = face.method_10166() == class_2350.class_2351.field_11048 ? pixels.z[i] & 15 : pixels.x[i] & 15;
        int v = face.method_10166() == class_2350.class_2351.field_11052 ? pixels.z[i] & 15 : 15 - (pixels.y[i] & 15);
        return v * 16 + u;
    }

    private static int combine(int existing, float value, float alpha) {
        // Stored colours are premultiplied grey, so channel over alpha gives the tone back:
        // 0x80404040 gives 64 / 128 = 0.5.
        int existingAlpha = existing >>> 24;
        if (existingAlpha == 0) {
            return color(value, alpha);
        }
        float existingValue = (existing & 0xFF) / (float) existingAlpha;
        return color(Math.min(existingValue, value), Math.max(existingAlpha / 255f, alpha));
    }

    private static int color(float value, float alpha) {
        // Tone is clamped to 0..1 and premultiplied by alpha into all three channels, with alpha
        // in the top byte.
        int channel = Math.round(class_3532.method_15363(value, 0f, 1f) * alpha * 255f);
        return Math.round(alpha * 255f) << 24 | channel << 16 | channel << 8 | channel;
    }

    boolean touches(class_238 region) {
        return bounds != null && bounds.method_994(region);
    }

    /**
     * Block states are compared by reference, which works because the game shares one instance per
     * state.
     */
    private boolean stillBacked(class_638 view) {
        class_1922 blocks = space.blocks(view);
        for (var entry : tiles.values()) {
            if (blocks.method_8320(entry.block) == entry.blockState
                    && blocks.method_8320(entry.front) == entry.frontState) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Each tile leaves its render section and gives its atlas slot back.
     */
    private void releaseTiles() {
        tiles.values().forEach(tile -> {
            tile.section.remove(tile);
            BloodStainAtlas.release(tile.slot);
        });
        tiles.clear();
    }

    void release() {
        releaseTiles();
        if (pending != null) {
            // The running flood is not interrupted; clearing pending means its result is never
            // collected, so the count drops here instead.
            pending.cancel(false);
            pending = null;
            floodsInFlight--;
        }
        pixels = null;
        flooded = List.of();
        floodAll = true;
        revealed = 0;
    }

    static boolean canFlood() {
        return floodsInFlight < MAX_FLOODS_IN_FLIGHT;
    }
}
