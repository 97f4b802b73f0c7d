package lorvalin.hemodynamics.client.body;

import lorvalin.hemodynamics.client.render.BloodVertexTee;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5602;
import net.minecraft.class_572;
import net.minecraft.class_583;
import net.minecraft.class_630;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Tracks the entity draws in progress and wraps their vertex buffers, so that quads drawn with an
 * entity's textures are also copied into blood overlays. Renderers that have no matrix right away
 * hand one over later ({@link #fitFrom}); until then the fitting is the on-skin one.
 */
public final class BloodBodyDraw {
    /**
     * Pulls the texture id out of a render layer's description, where it appears as
     * {@code Optional[namespace:path]}.
     */
    private static final Pattern TEXTURE = Pattern.compile(
            "Optional\\[([a-z0-9_.-]+:[a-z0-9_./-]+)\\]");

    /** Render layer to texture id, resolved once per layer. */
    private static final Map<class_1921, String> TEXTURES = new WeakHashMap<>();
    /**
     * Marks this mod's own render layers.
     */
    private static final String OWN = "#";
    /**
     * Marks armour render layers.
     */
    private static final String ARMOR = "@";
    /**
     * Reach for copies of the wearer's own texture and of armour when the draw has no frame.
     */
    private static final float SKIN_REACH = 0.25F;
    /**
     * Reach for copies of the wearer's own texture when the draw is fitted to a frame.
     */
    private static final float RESHAPED_REACH = 4.0F;
    /**
     * Reach for copies of other, non-vanilla textures in a fitted draw.
     */
    private static final float FITTED_REACH = 2.0F;
    /**
     * Draws in progress, newest on top, so they can nest without losing track of which entity the
     * vertices belong to.
     */
    private static final ArrayDeque<BloodBodyDraw> DRAWING = new ArrayDeque<>();

    /**
     * Armour layouts per body layout, built lazily: index 0 for the outer armour, 1 for leggings.
     */
    private static final Map<BloodModelLayout, BloodArmorLayout[]> ARMOR_LAYOUTS = new WeakHashMap<>();

    /**
     * How many held item renders are in progress.
     */
    private static int heldItems;

    /**
     * Vertex copies built by each {@link #prepare} and handed to the matching {@link #wrap}.
     */
    private static final ArrayDeque<class_4588[]> PREPARED = new ArrayDeque<>();
    /**
     * Shared empty entry; it is pushed whenever a layer gets no copies so that every prepare still
     * leaves exactly one entry for its wrap to pop.
     */
    private static final class_4588[] NO_COPIES = new class_4588[0];

    private final class_1309 entity;
    private final boolean bloody;
    private final class_583<?> model;
    private final class_630[] only;
    private final String texture;
    private final int light;
    private final boolean bareArm;

    private Matrix4f frame;
    /**
     * Which arm hardware is drawn now: {@code -1} none, otherwise the side passed to
     * {@link #beginArmHardware}.
     */
    private int hardwareArm = -1;
    /**
     * Whether the hardware on {@link #hardwareArm} is a blade.
     */
    private boolean hardwareBlade;
    /**
     * Set once a copy paints the wearer's own texture during this draw.
     */
    private boolean skinned;
    /**
     * Set once armour gets copies during this draw.
     */
    private boolean armored;
    private BloodBodyFitting fitting;
    private boolean fitted;

    private BloodBodyDraw(class_1309 entity, boolean bloody, class_583<?> model, class_630[] only, class_2960 texture,
                          int light, boolean bareArm) {
        this.entity = entity;
        this.bloody = bloody;
        this.model = model;
        this.only = only;
        // A null texture is kept as an empty string. prepare drops empty layer textures before
        // comparing, so such a draw never counts as skinned.
        this.texture = texture == null ? "" : texture.toString();
        this.light = light;
        this.bareArm = bareArm;
    }

    /**
     * Begin drawing {@code entity} with {@code model}; {@code texture} names the texture those
     * boxes are UV-mapped to.
     */
    public static void begin(class_1309 entity, class_583<?> model, @Nullable class_630[] only, class_2960 texture,
                             int light) {
        if (entity != null) {
            // Draws for a null entity are not pushed. A later end(null) then finds a draw for
            // another entity on top and leaves it there.
            DRAWING.push(new BloodBodyDraw(entity, BloodBodyStainClient.bloody(entity), model, only, texture, light,
                    false));
        }
    }

    /**
     * Begin drawing a bare arm of a bloody player, fitted to {@code frame} right away. Does nothing
     * if the player is already being drawn.
     */
    public static void beginBareArm(class_1309 player, class_583<?> model, class_2960 texture, int light,
                                    Matrix4f frame) {
        // current only sees a bloody draw of this player on top of the stack, so a bare arm is
        // never nested inside a full-body draw of the same player.
        if (current(player) != null || !BloodBodyStainClient.bloody(player)) {
            return;
        }
        BloodBodyDraw draw = new BloodBodyDraw(player, true, model, null, texture, light, true);
        // Fitted before it is pushed, so a bare-arm draw never uses the on-skin fitting.
        draw.fitFrom(frame);
        DRAWING.push(draw);
    }

    /**
     * Ends a {@link #begin}; returns whether the draw was bloody and never fitted to a frame.
     */
    public static boolean end(class_1309 entity) {
        BloodBodyDraw draw = DRAWING.peek();
        // Only the top draw can end. A mismatched end, or one aimed at a bare-arm draw, leaves the
        // stack alone until endBareArm or reset clears it.
        if (draw == null || draw.entity != entity || draw.bareArm) {
            return false;
        }
        DRAWING.pop();
        // True tells the caller the on-skin fitting was the only one this draw used.
        return draw.bloody && draw.frame == null;
    }

    /**
     * Ends a {@link #beginBareArm}.
     */
    public static void endBareArm(class_1309 player) {
        BloodBodyDraw draw = DRAWING.peek();
        if (draw != null && draw.entity == player && draw.bareArm) {
            DRAWING.pop();
        }
    }

    /**
     * Drops draws and copies left open, and the held item count.
     */
    static void reset() {
        DRAWING.clear();
        PREPARED.clear();
        heldItems = 0;
    }

    /**
     * The draw in hand for {@code entity}, if it is the newest one and the entity is bloody.
     */
    @Nullable
    public static BloodBodyDraw current(class_1309 entity) {
        BloodBodyDraw draw = DRAWING.peek();
        return draw != null && draw.bloody && draw.entity == entity ? draw : null;
    }

    /**
     * Whether {@code source} is the main entity buffer source while a bloody draw is in progress and
     * no vertex tee is fetching.
     */
    private static boolean concerns(class_4597 source) {
        BloodBodyDraw draw = DRAWING.peek();
        // Rejecting while the tee is fetching keeps the tee's own buffer requests from running
        // prepare and wrap again.
        return draw != null && draw.bloody && !BloodVertexTee.fetching()
                && source == class_310.method_1551().method_22940().method_23000();
    }

    /**
     * Whether the current draw of {@code entity} has painted its own texture.
     */
    static boolean skinned(class_1309 entity) {
        BloodBodyDraw draw = current(entity);
        return draw != null && draw.skinned;
    }

    /**
     * Whether the current draw of {@code entity} has made copies of its armour.
     */
    static boolean armored(class_1309 entity) {
        BloodBodyDraw draw = current(entity);
        return draw != null && draw.armored;
    }

    /**
     * Mark the arm hardware being drawn on {@code side}.
     */
    public static void beginArmHardware(class_1309 entity, int side, boolean blade) {
        BloodBodyDraw draw = current(entity);
        if (draw != null) {
            draw.hardwareArm = side;
            draw.hardwareBlade = blade;
        }
    }

    /**
     * Clear the hardware mark set by {@link #beginArmHardware}.
     */
    public static void endArmHardware(class_1309 entity) {
        BloodBodyDraw draw = current(entity);
        if (draw != null) {
            draw.hardwareArm = -1;
        }
    }

    /**
     * The entity being drawn if it holds this very stack in either hand, unless a held item render
     * is already in progress.
     */
    @Nullable
    public static class_1309 holding(class_1799 stack) {
        BloodBodyDraw draw = DRAWING.peek();
        // Stacks are compared by identity, so an equal copy of a held stack does not match.
        return draw != null && heldItems <= 0
                && (stack == draw.entity.method_6047() || stack == draw.entity.method_6079()) ? draw.entity : null;
    }

    /**
     * Tell when a held item starts or stops drawing; while one is drawn, no copies are made.
     */
    public static void heldItem(boolean start) {
        // Clamped at zero, so an unmatched stop cannot leave the count negative and cancel a later
        // start.
        heldItems = Math.max(0, heldItems + (start ? 1 : -1));
    }

    /**
     * Set the matrix mapping model space to where the boxes draw; the fitting is rebuilt on next use.
     */
    public void fitFrom(Matrix4f frame) {
        // Copied, so later changes to the caller's matrix do not move the fitting. Clearing fitted
        // makes fitting() rebuild.
        this.frame = new Matrix4f(frame);
        fitted = false;
    }

    class_1309 entity() {
        return entity;
    }

    /**
     * The fitting a copy snaps onto, built once per frame; {@code null} when nothing is to be painted.
     */
    BloodBodyFitting fitting() {
        // The result is cached even when it is null, until the next fitFrom.
        if (!fitted) {
            fitted = true;
            fitting = frame != null
                    ? BloodBodyFitting.of(entity, model, only, frame, light)
                    : BloodBodyFitting.onSkin(entity, model, light);
        }
        return fitting;
    }

    BloodModelLayout.SkinFace skinFace(float u, float v) {
        return BloodModelLayout.of(model).skinFace(u, v);
    }

    /**
     * Armour face at the given texture coordinates, for leggings or the outer armour. Only biped
     * models are understood; others give {@code null}.
     */
    BloodModelLayout.SkinFace armorFace(float u, float v, boolean legs) {
        if (!(model instanceof class_572<?> biped)) {
            return null;
        }

        BloodModelLayout base = BloodModelLayout.of(model);
        // One two-slot array per base layout. Each slot is built on first use and reused after
        // that.
        BloodArmorLayout[] layouts = ARMOR_LAYOUTS.computeIfAbsent(base, ignored -> new BloodArmorLayout[2]);
        int slot = legs ? 1 : 0;
        if (layouts[slot] == null) {
            layouts[slot] = new BloodArmorLayout(base, biped,
                    new class_572<>(class_310.method_1551().method_31974().method_32072(
                            legs ? class_5602.field_27579 : class_5602.field_27580)));
        }
        return layouts[slot].face(u, v);
    }

    /**
     * Builds the copies for quads drawn with {@code layer} and records them for the matching
     * {@link #wrap}.
     */
    public static void prepare(class_4597 source, class_1921 layer) {
        if (!concerns(source)) {
            return;
        }

        BloodBodyDraw draw = DRAWING.peek();
        // While a held item draws, the texture counts as empty, so no copies are made.
        String drawn = heldItems > 0 ? "" : texture(layer);
        // Triangle layers use 3 corners per primitive, all other layers 4.
        int corners = layer.method_23033() == class_293.class_5596.field_27379 ? 3 : 4;

        // Armour gets copies only in unfitted draws. The page is 2 when the texture path ends in
        // _layer_2.png, otherwise 1.
        if (drawn.equals(ARMOR) && draw.frame == null) {
            Matcher matcher = TEXTURE.matcher(layer.toString());
            int page = matcher.find() && matcher.group(1).endsWith("_layer_2.png") ? BloodBodySkin.LEGGINGS : BloodBodySkin.ARMOR;
            draw.armored = true;
            PREPARED.push(new class_4588[]{
                    new BloodAttachmentOverlay(draw, source, layer, false, SKIN_REACH, false, -1, false, corners, page),
                    new BloodAttachmentOverlay(draw, source, layer, true, SKIN_REACH, false, -1, false, corners, page)
            });
            return;
        }

        // Armour in a fitted draw, this mod's own layers and ignored layers get no copies. wrap
        // still tees armour layers.
        if (drawn.isEmpty() || drawn.equals(OWN) || drawn.equals(ARMOR)) {
            PREPARED.push(NO_COPIES);
            return;
        }

        float reach;
        boolean foreign = false;
        boolean fitted = draw.frame != null;
        // The wearer's own texture always gets copies. Its reach is 4 in fitted draws and 0.25
        // otherwise.
        if (drawn.equals(draw.texture)) {
            draw.skinned = true;
            reach = fitted ? RESHAPED_REACH : SKIN_REACH;
        } else if (!fitted || drawn.startsWith("minecraft:")) {
            // Other textures are copied only in fitted draws, and never vanilla ones.
            PREPARED.push(NO_COPIES);
            return;
        } else {
            foreign = true;
            reach = FITTED_REACH;
        }

        // Only copies of other textures carry the hardware arm. Skin copies always get -1.
        int arm = foreign ? draw.hardwareArm : -1;
        PREPARED.push(new class_4588[]{
                new BloodAttachmentOverlay(draw, source, layer, false, reach, foreign, arm, draw.hardwareBlade,
                        corners, BloodBodySkin.SKIN),
                new BloodAttachmentOverlay(draw, source, layer, true, reach, foreign, arm, draw.hardwareBlade,
                        corners, BloodBodySkin.SKIN)
        });
    }

    /**
     * Takes the copies {@link #prepare} recorded for this layer, pairing with every {@code
     * prepare} call in order whether or not it drew.
     */
    public static class_4588 wrap(class_4597 source, class_1921 layer, class_4588 buffer) {
        if (!concerns(source)) {
            return buffer;
        }
        // Popping an empty ArrayDeque throws, so a wrap without a matching prepare falls back to
        // no copies.
        class_4588[] copies = PREPARED.isEmpty() ? NO_COPIES : PREPARED.pop();
        // Armour layers are teed even with no copies. Any other layer with no copies keeps its
        // buffer unwrapped.
        if (copies.length == 0 && !texture(layer).equals(ARMOR)) {
            return buffer;
        }
        return BloodVertexTee.around(source, layer, buffer, copies);
    }

    private static String texture(class_1921 layer) {
        // Resolved once per layer. Suppose the text after the first '[' starts with entity_cutout
        // and the text holds Optional[ns:textures/a.png]. The result is then ns:textures/a.png.
        return TEXTURES.computeIfAbsent(layer, ignored -> {
            String text = layer.toString();
            int start = text.indexOf('[');
            // Without a '[' the whole description is tested against the prefixes.
            String name = start < 0 ? text : text.substring(start + 1);
            if (name.startsWith("hemodynamics_")) {
                return OWN;
            }
            if (name.startsWith("armor_")) {
                return ARMOR;
            }
            // Non-entity layers, shadows, and emissive, eyes, glint or energy layers give the
            // empty string, which means no copies.
            if (!name.startsWith("entity_") || name.startsWith("entity_shadow") || name.contains("emissive")
                    || name.contains("eyes") || name.contains("glint") || name.contains("energy")) {
                return "";
            }
            Matcher matcher = TEXTURE.matcher(text);
            return matcher.find() ? matcher.group(1) : "";
        });
    }
}
