package lorvalin.hemodynamics.client.body;

import lorvalin.hemodynamics.blood.BloodBodyCoatSnapshot;
import lorvalin.hemodynamics.blood.BloodBodyStainSnapshot;
import lorvalin.hemodynamics.blood.BloodNetworking;
import lorvalin.hemodynamics.blood.BloodType;
import lorvalin.hemodynamics.client.blood.BloodWaterClouds;
import lorvalin.hemodynamics.client.config.BloodGraphics;
import lorvalin.hemodynamics.client.event.WorldRenderEvents;
import lorvalin.hemodynamics.client.item.BloodItemBlood;
import lorvalin.hemodynamics.client.mixin.BloodLivingRendererAccessor;
import lorvalin.hemodynamics.client.network.HemodynamicsClientNetworking;
import lorvalin.hemodynamics.config.HemodynamicsConfig;
import lorvalin.hemodynamics.debug.BloodPerf;

import dev.architectury.event.events.client.ClientTickEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1738;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_572;
import net.minecraft.class_583;
import net.minecraft.class_630;
import net.minecraft.class_922;

import org.joml.Matrix4f;

/** Client: mirrors the server's body-blood entries onto the living entities themselves. A snapshot
 *  pins a stain to model geometry, {@link BloodModelLayout} resolves where it sits, and a blood skin
 *  is baked around it ({@link BloodSkinBaker}) and drawn over the entity's own model. */
public final class BloodBodyStainClient {

    /**
     * While a body is washing, its skin is rebaked on every third client tick so the fade shows.
     */
    private static final int WASH_BAKE_INTERVAL = 3;
    /**
     * Plumes come every fourth tick per entity, offset by the entity id so entities take turns.
     */
    private static final int PLUME_INTERVAL = 4;
    /**
     * The distance checks compare against the square of this value, 48 × 48 = 2304.
     */
    private static final double RENDER_DISTANCE = 48.0;

    /**
     * Keyed by entity id. An entry exists only while the entity carries stains or coats. Each
     * entry owns a baked skin, which must be discarded whenever the entry is removed.
     */
    private static final Map<Integer, BloodBodyEntity> ENTITIES = new HashMap<>();
    // Body frame of the entity being drawn right now, recorded by captureBodyFrame and consumed by the
    // render pass that follows. Matrices are mutated in place, so it is copied out.
    private static final Matrix4f BODY_FRAME = new Matrix4f();
    // Scratch: rebuilt every frame, so allocated once and reset rather than churned.
    private static final Matrix4f BODY_TO_MODEL = new Matrix4f();
    // Fixed body-to-model frame of the player model, used for the first-person arm.
    private static final Matrix4f PLAYER_BODY_TO_MODEL = new Matrix4f()
            .translate(0.0F, 1.501F, 0.0F)
            .scale(1.0F / 0.9375F)
            .scale(-1.0F, -1.0F, 1.0F);
    /**
     * -1 means no frame is pending. renderTimed resets it to -1, so one captured frame feeds at
     * most one draw.
     */
    private static int framedEntityId = -1;
    /**
     * Used as the receive stamp for stains and coats.
     */
    private static long clientTicks;
    // Compared by identity.
    private static Object lastWorld;

    private BloodBodyStainClient() {}

    static long ticks() {
        return clientTicks;
    }

    static BloodBodyEntity entity(int id) {
        return ENTITIES.get(id);
    }

    public static void register() {
        // The whole buffer is read here, in order: stains first, then coats. The entry map itself
        // is only changed inside the client.execute task.
        HemodynamicsClientNetworking.receiveFromServer(BloodNetworking.BODY_STAIN_PACKET, (client, buffer) -> {
            int entityId = buffer.method_10816();
            BloodType type = BloodType.byId(buffer.readUnsignedByte());
            int stainCount = class_3532.method_15340(buffer.method_10816(), 0, BloodNetworking.MAX_BODY_STAINS_PER_PACKET);
            List<BloodBodyStainSnapshot> stains = new ArrayList<>(stainCount);
            for (int i = 0; i < stainCount; i++) {
                stains.add(BloodBodyStainSnapshot.read(buffer));
            }
            int coatCount = class_3532.method_15340(buffer.method_10816(), 0, 4);
            List<BloodBodyCoatSnapshot> coats = new ArrayList<>(coatCount);
            for (int i = 0; i < coatCount; i++) {
                coats.add(BloodBodyCoatSnapshot.read(buffer));
            }
            client.execute(() -> {
                // The world check runs first, so entries left from a previous world are dropped
                // before this packet is applied.
                followWorld(client.field_1687);
                accept(entityId, type, stains, coats);
            });
        });
        ClientTickEvent.CLIENT_POST.register(BloodBodyStainClient::tick);
        WorldRenderEvents.register(WorldRenderEvents.Stage.BEFORE_ENTITIES, context -> {
            // New frame: reset the per-frame baking and draw state.
            BloodSkinBaker.startFrame();
            BloodBodyDraw.reset();
        });
        HemodynamicsClientNetworking.onDisconnect(() -> {
            clear();
            // Item blood belongs to the same server.
            BloodItemBlood.clear();
        });
    }

    /**
     * A packet with no stains and no coats removes the entity's entry. Otherwise spots are matched
     * by stain id, so a spot keeps its local state across packets. Spots missing from the packet
     * are dropped.
     */
    private static void accept(int entityId, BloodType type, List<BloodBodyStainSnapshot> stains, List<BloodBodyCoatSnapshot> coats) {
        if (stains.isEmpty() && coats.isEmpty()) {
            BloodBodyEntity removed = ENTITIES.remove(entityId);
            if (removed != null) {
                removed.discardSkin();
            }
            return;
        }
        BloodBodyEntity blood = ENTITIES.computeIfAbsent(entityId, id -> new BloodBodyEntity());
        blood.type = type;

        Map<Integer, BloodBodyEntity.Spot> previous = blood.stains;
        blood.stains = new LinkedHashMap<>();
        for (BloodBodyStainSnapshot stain : stains) {
            BloodBodyEntity.Spot localEntry = previous.get(stain.id());
            if (localEntry == null) {
                localEntry = new BloodBodyEntity.Spot();
            }
            localEntry.snapshot = stain;
            localEntry.received = clientTicks;
            blood.stains.put(stain.id(), localEntry);
        }

        // Only a changed coat signature forces a repaint. Resending the same coats just restamps
        // them.
        String coatSignature = BloodBodyEntity.signature(coats);
        if (!coatSignature.equals(blood.coatSignature)) {
            blood.coatSignature = coatSignature;
            blood.repaint = true;
        }
        blood.coats = new ArrayList<>(coats);
        blood.coatsReceived = clientTicks;

        // Every accepted packet marks the skin stale and resets the dry step.
        blood.skinStale = true;
        blood.dryStep = -1;
        blood.updateColors();
    }

    private static void clear() {
        // Skins are discarded before the entries are dropped, so none is left behind.
        ENTITIES.values().forEach(BloodBodyEntity::discardSkin);
        ENTITIES.clear();
    }

    /**
     * Compared by identity. A different world object, including null on leaving, clears every
     * entry.
     */
    private static void followWorld(Object world) {
        if (world != lastWorld) {
            clear();
            lastWorld = world;
        }
    }

    private static void tick(class_310 client) {
        long start = System.nanoTime();
        try {
            tickTimed(client);
        } finally {
            BloodPerf.CLIENT_TICK.end(start);
        }
    }

    private static void tickTimed(class_310 client) {
        // While paused, nothing ticks: no tick count, no washing, no plumes.
        if (client.method_1493()) {
            return;
        }
        // Counts unpaused client ticks, independent of the level's clock.
        clientTicks++;
        // Runs before the null-world return, so leaving a world still clears the entries.
        followWorld(client.field_1687);
        if (client.field_1687 == null) {
            return;
        }

        Iterator<Map.Entry<Integer, BloodBodyEntity>> iterator = ENTITIES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, BloodBodyEntity> en = iterator.next();
            BloodBodyEntity blood = en.getValue();
            class_1297 entity = client.field_1687.method_8469(en.getKey());
            // The entity is no longer in the client world, so its entry and skin go too.
            if (entity == null) {
                blood.discardSkin();
                iterator.remove();
                continue;
            }

            // Spots whose wash reaches 1 are removed, and any removal means a rebake.
            if (blood.stains.values().removeIf(spot -> spot.wash() >= 1.0F)) {
                blood.skinStale = true;
            }
            // Coats wash out as one set. When they go, the painted layout and the signature are
            // cleared with them.
            if (!blood.coats.isEmpty() && blood.coatWash() >= 1.0F) {
                blood.coats = List.of();
                blood.painted = null;
                blood.coatSignature = "";
                blood.skinStale = true;
            }
            // Once both lists are empty, the entry is removed exactly as an empty packet would
            // remove it.
            if (blood.stains.isEmpty() && blood.coats.isEmpty()) {
                blood.discardSkin();
                iterator.remove();
                continue;
            }
            blood.updateColors();

            boolean washing = blood.washing();
            // While washing, rebake the skin every few ticks so the fade shows.
            if (washing && clientTicks % WASH_BAKE_INTERVAL == 0L) {
                blood.skinStale = true;
            }
            // Only an entity that is in water gives off a plume.
            if (washing && entity.method_5799() && (clientTicks + en.getKey()) % PLUME_INTERVAL == 0L) {
                plume(entity, blood);
            }
        }

        // Keep item blood only for entities that still carry a coat.
        BloodItemBlood.prune(key -> {
            // key >> 2 is taken as the entity id, so key 21 maps to entity 5.
            BloodBodyEntity blood = ENTITIES.get((int) (key >> 2));
            return blood != null && !blood.coats.isEmpty();
        });
    }

    /** A bloody water plume from a random point in the lower part of the entity's box, heavier the
     *  more blood it carries. */
    private static void plume(class_1297 entity, BloodBodyEntity blood) {
        class_238 box = entity.method_5829();
        // Only the height's random factor is scaled by 0.6, which keeps the point in the lower
        // part of the box.
        class_243 at = new class_243(
                class_3532.method_16436(Math.random(), box.field_1323, box.field_1320),
                class_3532.method_16436(Math.random() * 0.6, box.field_1322, box.field_1325),
                class_3532.method_16436(Math.random(), box.field_1321, box.field_1324));
        // The base is 0.15, plus half of each coat's intensity, plus 0.05 per stain, capped at
        // 1.5. One coat at intensity 1 with four stains gives 0.15 + 0.5 + 0.2 = 0.85.
        float heaviness = 0.15F;
        for (BloodBodyCoatSnapshot coat : blood.coats) {
            heaviness += coat.intensity() * 0.5F;
        }
        heaviness += blood.stains.size() * 0.05F;
        BloodWaterClouds.plume(at, Math.min(1.5F, heaviness), blood.type);
    }

    /** Records the body frame of the living entity about to be drawn, if it carries blood. */
    public static void captureBodyFrame(class_1309 entity, Matrix4f matrix) {
        // Entities without an entry record nothing and leave the pending id as it was.
        if (ENTITIES.containsKey(entity.method_5628())) {
            framedEntityId = entity.method_5628();
            BODY_FRAME.set(matrix);
        }
    }

    public static void render(class_1309 entity, class_583<?> model, class_4587 matrices, class_4597 consumers,
                              int light) {
        long start = System.nanoTime();
        try {
            renderTimed(entity, model, matrices, consumers, light);
        } finally {
            BloodPerf.CLIENT_BODY_RENDER.end(start);
        }
    }

    private static void renderTimed(class_1309 entity, class_583<?> model, class_4587 matrices, class_4597 consumers,
                                    int light) {
        BloodBodyEntity blood = ENTITIES.get(entity.method_5628());
        // Draws only when captureBodyFrame recorded this very entity. Any other id means the
        // captured frame belongs to a different entity.
        if (blood == null || framedEntityId != entity.method_5628() || entity.method_5767()
                || !HemodynamicsConfig.get().renderBlood || !BloodGraphics.get().bodyBlood) {
            return;
        }
        framedEntityId = -1;
        class_310 client = class_310.method_1551();
        // This is the same camera distance limit that bloody applies.
        if (client.field_1773.method_19418().method_19326().method_1025(entity.method_19538())
                > RENDER_DISTANCE * RENDER_DISTANCE) {
            return;
        }
        BloodModelLayout layout = BloodModelLayout.of(model);
        // A model with no known parts is not painted.
        if (layout.nodes.length == 0) {
            return;
        }
        // The child form uses the layout's child scale and child rest pose. useModel drops
        // bindings when the form flips.
        BloodModelLayout.ChildScale child = model.field_3448 ? layout.childScale : null;
        useModel(blood, model, child != null);
        // Current pose back into the captured body frame.
        BODY_TO_MODEL.set(matrices.method_23760().method_23761()).invert().mul(BODY_FRAME);
        BloodSkinBaker.prepare(blood, child != null ? layout::childRest : layout::rest, BODY_TO_MODEL,
                entity.method_17682());
        BloodSkinBaker.ensureSkin(blood, layout);
        // If BloodBodyDraw.skinned reports the entity, this draw is skipped, but the skin is still
        // prepared.
        if (!BloodBodyDraw.skinned(entity)) {
            drawSkin(blood, layout.nodes, child, matrices, consumers, light);
        }
    }

    /** Bakes the skin without a posed frame: the standing body frame is rebuilt from the renderer's
     *  own scale. */
    public static void prepareUnposed(class_1309 entity, class_922<?, ?> renderer, float tickDelta) {
        // Unlike renderTimed, this needs no captured frame.
        BloodBodyEntity blood = ENTITIES.get(entity.method_5628());
        class_583<?> model = renderer.method_4038();
        BloodModelLayout layout = BloodModelLayout.of(model);
        if (blood == null || layout.nodes.length == 0 || !bloody(entity)) {
            return;
        }
        class_4587 standing = new class_4587();
        // The chain is: mirror X and Y, apply the renderer's scale, then drop by 1.501. Its
        // inverse is the body-to-model frame. With a renderer scale of 0.9375, this gives exactly
        // PLAYER_BODY_TO_MODEL.
        standing.method_22905(-1.0F, -1.0F, 1.0F);
        ((BloodLivingRendererAccessor) renderer).hemodynamics$bloodScale(entity, standing, tickDelta);
        standing.method_46416(0.0F, -1.501F, 0.0F);
        Matrix4f bodyToModel = new Matrix4f(standing.method_23760().method_23761()).invert();
        BloodModelLayout.ChildScale child = model.field_3448 ? layout.childScale : null;
        useModel(blood, model, child != null);
        BloodSkinBaker.prepare(blood, child != null ? layout::childRest : layout::rest, bodyToModel,
                entity.method_17682());
        BloodSkinBaker.ensureSkin(blood, layout);
    }

    /** Cheap predicate the geo layer checks before recording a model it has no stain for. */
    public static boolean bloody(class_1309 entity) {
        // Keep these checks in step with renderTimed, which repeats them apart from the frame
        // check.
        return ENTITIES.containsKey(entity.method_5628())
                && !entity.method_5767()
                && HemodynamicsConfig.get().renderBlood
                && BloodGraphics.get().bodyBlood
                && class_310.method_1551().field_1773.method_19418().method_19326()
                        .method_1025(entity.method_19538()) <= RENDER_DISTANCE * RENDER_DISTANCE;
    }

    /** Stain bindings, the painted layout and the skin all belong to one model and form; a different
     *  model or a switch into or out of the child form drops them so they are rebuilt. */
    static void useModel(BloodBodyEntity blood, Object model, boolean child) {
        // The model is compared by identity.
        if (blood.model != model || blood.child != child) {
            blood.model = model;
            blood.child = child;
            blood.stains.values().forEach(spot -> spot.binding = null);
            blood.painted = null; // the layout it was painted against no longer applies
            // Painted for the old shapes; rebuilt for the new ones.
            blood.discardSkin();
        }
    }

    /** Draws body blood on a player's arm and sleeve. */
    public static void renderArm(class_1309 player, class_583<?> model, class_630 arm, class_630 sleeve,
                                 class_4587 matrices, class_4597 consumers, int light) {
        BloodBodyEntity blood = ENTITIES.get(player.method_5628());
        if (blood == null || player.method_5767() || !HemodynamicsConfig.get().renderBlood
                || !BloodGraphics.get().bodyBlood) {
            return;
        }
        BloodModelLayout layout = BloodModelLayout.of(model);
        int armIndex = layout.indexOf(arm);
        int sleeveIndex = layout.indexOf(sleeve);
        // Either part alone is enough. A missing part is passed as null in the node array.
        if (armIndex < 0 && sleeveIndex < 0) {
            return;
        }
        // The first-person arm is always drawn in adult form.
        useModel(blood, model, false);
        BloodSkinBaker.prepare(blood, layout::rest, PLAYER_BODY_TO_MODEL, player.method_17682());
        BloodSkinBaker.ensureSkin(blood, layout);

        // The skin is baked for the whole body; only the arm and sleeve are drawn.
        BloodModelLayout.Node[] nodes = {
                armIndex < 0 ? null : layout.nodes[armIndex],
                sleeveIndex < 0 ? null : layout.nodes[sleeveIndex]
        };
        if (!BloodBodyDraw.skinned(player)) {
            drawSkin(blood, nodes, null, matrices, consumers, light);
        }
    }

    public static void renderArmor(class_1309 entity, class_1304 slot, class_572<?> base, class_572<?> armor,
                                   class_4587 matrices, class_4597 consumers, int light) {
        // The item in the slot must be a class_1738 whose method_7685 is this slot. Otherwise
        // nothing happens, and nothing is timed.
        if (!(entity.method_6118(slot).method_7909() instanceof class_1738 item) || item.method_7685() != slot) {
            return;
        }
        long start = System.nanoTime();
        try {
            renderArmorTimed(entity, slot, base, armor, matrices, consumers, light);
        } finally {
            BloodPerf.CLIENT_BODY_RENDER.end(start);
        }
    }

    private static void renderArmorTimed(class_1309 entity, class_1304 slot, class_572<?> base, class_572<?> armor,
                                   class_4587 matrices, class_4597 consumers, int light) {
        BloodBodyEntity blood = ENTITIES.get(entity.method_5628());
        int page = BloodBodySkin.armorPage(slot);
        // Armor reuses the skin baked for the body. It draws only when that skin was baked against
        // this same base model and its armor page is painted, and the draw made no armour copies.
        if (blood == null || blood.skin == null || blood.model != base || !blood.skin.painted(page)
                || BloodBodyDraw.armored(entity) || entity.method_5767() || !HemodynamicsConfig.get().renderBlood
                || !BloodGraphics.get().bodyBlood) {
            return;
        }
        BloodModelLayout baseLayout = BloodModelLayout.of(base);
        BloodArmorLayout layout = BloodArmorLayout.of(baseLayout, base, armor);
        BloodModelLayout.ChildScale child = armor.field_3448 ? layout.childScale : null;
        BloodBodySkin skin = blood.skin;
        // A matte pass, then a gloss pass.
        for (boolean translucent : new boolean[] {false, true}) {
            class_4588 vertices = consumers.getBuffer(BloodBodySkinAtlas.armorLayer(translucent));
            // The matte pass gets -1, while the gloss pass takes its light from glossLight.
            int skinLight = translucent ? blood.glossLight(light) : -1;
            BloodModelLayout.CuboidVisitor visitor = (matrix, key, cuboid) ->
                    skin.draw(vertices, matrix, key, cuboid, page, translucent, skinLight);
            BloodModelLayout.walkRoots(layout.nodes, child, matrices, true, visitor);
        }
    }

    /** Draws the skin's body page over the given nodes, as a matte pass and a gloss pass. */
    private static void drawSkin(BloodBodyEntity blood, BloodModelLayout.Node[] nodes, BloodModelLayout.ChildScale child,
                                 class_4587 matrices, class_4597 consumers, int light) {
        BloodBodySkin skin = blood.skin;
        // Page 0 is the body page. An unbaked or unpainted skin draws nothing.
        if (skin == null || !skin.painted(BloodBodySkin.SKIN)) {
            return;
        }
        for (boolean translucent : new boolean[] {false, true}) {
            class_4588 vertices = consumers.getBuffer(BloodBodySkin.layer(translucent));
            int skinLight = translucent ? blood.glossLight(light) : -1;
            BloodModelLayout.CuboidVisitor visitor = (matrix, key, cuboid) ->
                    skin.draw(vertices, matrix, key, cuboid, BloodBodySkin.SKIN, translucent, skinLight);
            BloodModelLayout.walkRoots(nodes, child, matrices, true, visitor);
        }
    }
}
