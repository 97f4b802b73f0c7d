package lorvalin.hemodynamics.compat;

import lorvalin.hemodynamics.Hemodynamics;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_3499;
import net.minecraft.class_3610;

import org.jetbrains.annotations.Nullable;

/** Create, read without being linked to it.
 *
 *  Blood on contraptions needs to move between contraption-local space and
 *  world space; rather than re-deriving that, this reads Create's own answers
 *  through its own methods.
 *
 *  All reflection lives in this one class, and every lookup is wrapped: if
 *  Create changes, contraptions carry no blood and nothing else notices. */
public final class CreateCompat {

    /** Whether Create's contraption API was found. Probed by class name; false
     *  when Create is absent or its API could not be resolved. */
    public static final boolean PRESENT = hasApi();

    /* The contraption API, reflected. Only used when PRESENT. */
    private static Class<?> contraptionEntity;
    /**
     * These fields must keep no initializer. PRESENT above runs hasApi first, and an explicit "=
     * null" here would run afterwards and wipe what it found.
     */
    private static Method getContraption;
    private static Method getBlocks;
    private static Method toLocalVector;
    private static Method toGlobalVector;
    private static Method makeStructureTransform;
    private static Method transformPoint;
    private static Method transformDirection;

    // The shaft. Separate so that losing it does not cost the transform above.
    private static Class<?> spinningBlock;
    /**
     * spinAngle is looked up on first use. spinAngleLooked limits that to one attempt, so a failed
     * lookup warns once and later calls return 0 without retrying.
     */
    private static Method spinAngle;
    private static boolean spinAngleLooked;

    private static boolean hasApi() {
        try {
            // Any missing class or method below abandons the set, but fields assigned before the
            // failure keep their values. Callers go by PRESENT or by null checks.
            contraptionEntity = Class.forName("com.simibubi.create.content.contraptions.AbstractContraptionEntity");
            Class<?> contraption = Class.forName("com.simibubi.create.content.contraptions.Contraption");
            Class<?> transform = Class.forName("com.simibubi.create.content.contraptions.StructureTransform");
            getContraption = contraptionEntity.getMethod("getContraption");
            getBlocks = contraption.getMethod("getBlocks");
            toLocalVector = contraptionEntity.getMethod("toLocalVector", class_243.class, float.class);
            toGlobalVector = contraptionEntity.getMethod("toGlobalVector", class_243.class, float.class);
            // getDeclaredMethod because the method is declared on this class and may not be
            // public; setAccessible lets invoke reach it.
            makeStructureTransform = contraptionEntity.getDeclaredMethod("makeStructureTransform");
            makeStructureTransform.setAccessible(true);
            transformPoint = transform.getMethod("apply", class_243.class);
            transformDirection = transform.getMethod("applyWithoutOffsetUncentered", class_243.class);
            try {
                // Reached only after every contraption lookup succeeded, so spinningBlock is null
                // whenever PRESENT is false.
                spinningBlock = Class.forName("com.simibubi.create.content.kinetics.simpleRelays.AbstractSimpleShaftBlock");
            } catch (ClassNotFoundException moved) {
                // The shaft spin degrades; the transform does not.
                Hemodynamics.LOGGER.warn("Create's shafts moved; blood on them will not turn with them");
            }
            return true;
        } catch (ClassNotFoundException absent) {
            return false;   // Create isn't installed - the normal case
        } catch (ReflectiveOperationException | LinkageError | RuntimeException changed) {
            Hemodynamics.LOGGER.warn("Create is installed but its contraption API changed; blood will not land on contraptions", changed);
            return false;
        }
    }

    private CreateCompat() {}

    /* ---------------------------------------------------------- the shafts */

    /** Which axis a Create shaft runs along, matched by Create's shaft class.
     *
     *  Null when the shaft class is missing or this block is not a shaft with an
     *  axis. */
    @Nullable
    public static class_2350.class_2351 spinAxis(class_2680 state) {
        // There is no PRESENT test here; a null spinningBlock covers that. A shaft block without
        // the axis property gives null rather than throwing.
        if (spinningBlock == null || !spinningBlock.isInstance(state.method_26204()) || !state.method_28498(class_2741.field_12496)) return null;
        return state.method_11654(class_2741.field_12496);
    }

    /* The shaft's current rotation angle, from Create's own static
     * KineticBlockEntityRenderer.getAngleForBe. 0 when that method is missing or
     * the block entity is not a kinetic one (including null). */
    public static float spinAngle(@Nullable class_2586 entity, class_2338 pos, class_2350.class_2351 axis) {
        if (!spinAngleLooked) {
            spinAngleLooked = true;
            try {
                Class<?> renderer = Class.forName("com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer");
                Class<?> kinetic = Class.forName("com.simibubi.create.content.kinetics.base.KineticBlockEntity");
                spinAngle = renderer.getMethod("getAngleForBe", kinetic, class_2338.class, class_2350.class_2351.class);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException changed) {
                Hemodynamics.LOGGER.warn("Create's rotation API changed; blood on shafts will not turn with them", changed);
            }
        }
        // isInstance(null) is false, so a null block entity returns 0 here without reaching
        // invoke.
        if (spinAngle == null || !spinAngle.getParameterTypes()[0].isInstance(entity)) return 0f;
        try {
            // A non-Float result fails the cast and also yields 0.
            return (Float) spinAngle.invoke(null, entity, pos, axis);
        } catch (ReflectiveOperationException | RuntimeException unwired) {
            return 0f;
        }
    }

    /* ---------------------------------------------------------- contraptions */

    /** Is {@code entity} a moving contraption? Create's own class test. */
    public static boolean isContraption(class_1297 entity) {
        // PRESENT is checked first because contraptionEntity is never set when Create is absent.
        return PRESENT && contraptionEntity.isInstance(entity);
    }

    /** A world point in contraption-local space at {@code tickDelta} - Create's
     *  own answer, or the point unchanged when it cannot be had. */
    public static class_243 toLocal(class_1297 contraption, class_243 world, float tickDelta) {
        Object local = call(toLocalVector, contraption, world, tickDelta);
        // call returns null on any failure, and null matches no instanceof, so the input comes
        // back unchanged.
        return local instanceof class_243 vector ? vector : world;
    }

    /** A contraption-local point in world space at {@code tickDelta} - Create's
     *  own answer, or the point unchanged when it cannot be had. */
    public static class_243 toWorld(class_1297 contraption, class_243 local, float tickDelta) {
        Object global = call(toGlobalVector, contraption, local, tickDelta);
        return global instanceof class_243 world ? world : local;
    }

    /** The contraption's blocks by contraption-local position; empty when they
     *  cannot be read. */
    public static Map<class_2338, class_3499.class_3501> blocks(class_1297 contraption) {
        // Each step returns null on failure. A non-Map result also falls back to an empty
        // immutable map.
        Object held = call(getContraption, contraption);
        Object blocks = held == null ? null : call(getBlocks, held);
        @SuppressWarnings("unchecked")
        Map<class_2338, class_3499.class_3501> map = blocks instanceof Map<?, ?> ? (Map<class_2338, class_3499.class_3501>) blocks : Map.of();
        return map;
    }

    /** Create's own structure transform for the contraption, built once so many
     *  points can be placed with it. Null when it cannot be reached. */
    @Nullable
    public static Placement placement(class_1297 contraption) {
        // The transform is built once per Placement. Reuse one Placement for many points rather
        // than calling this per point.
        Object transform = call(makeStructureTransform, contraption);
        return transform == null ? null : new Placement(transform);
    }

    /** Places contraption-local points and directions through one structure
     *  transform; anything Create cannot answer comes back unchanged. */
    public static final class Placement {
        private final Object transform;

        private Placement(Object transform) {
            this.transform = transform;
        }

        public class_243 point(class_243 local) {
            Object placed = call(transformPoint, transform, local);
            return placed instanceof class_243 vector ? vector : local;
        }

        public class_243 direction(class_243 local) {
            Object placed = call(transformDirection, transform, local);
            return placed instanceof class_243 vector ? vector : local;
        }
    }

    /** A snapshot of the contraption's block states as an {@link class_1922}, so
     *  the tracers walk it with no special cases. Air outside the contraption. */
    public static class_1922 view(class_1297 contraption) {
        Map<class_2338, class_2680> states = new HashMap<>();
        // Only each entry's state is copied, so later changes to the contraption do not show in
        // this view.
        blocks(contraption).forEach((pos, info) -> states.put(pos, info.comp_1342()));
        return new BlockMap(states);
    }

    /* Like view, but answers from Create's own block table on every query instead
     * of a copied one. */
    public static class_1922 liveView(class_1297 contraption) {
        // This code keeps the map it was given without copying it, and each lookup goes to that
        // map.
        Map<class_2338, class_3499.class_3501> blocks = blocks(contraption);
        return new class_1922() {
            @Nullable @Override public class_2586 method_8321(class_2338 pos) { return null; }
            @Override public class_2680 method_8320(class_2338 pos) {
                class_3499.class_3501 info = blocks.get(pos);
                return info == null ? class_2246.field_10124.method_9564() : info.comp_1342();
            }
            @Override public class_3610 method_8316(class_2338 pos) { return method_8320(pos).method_26227(); }
            // The same bounds as BlockMap below.
            @Override public int method_31605() { return 4096; }
            @Override public int method_31607() { return -2048; }
        };
    }

    private record BlockMap(Map<class_2338, class_2680> states) implements class_1922 {
        // Outside the table it is air.
        @Nullable @Override public class_2586 method_8321(class_2338 pos) { return null; }
        @Override public class_2680 method_8320(class_2338 pos) {
            class_2680 state = states.get(pos);
            return state == null ? class_2246.field_10124.method_9564() : state;
        }
        @Override public class_3610 method_8316(class_2338 pos) { return method_8320(pos).method_26227(); }
        @Override public int method_31605() { return 4096; }
        @Override public int method_31607() { return -2048; }
    }

    @Nullable
    private static Object call(Method method, @Nullable Object target, Object... args) {
        // A null method means its lookup failed. A null target comes from a failed earlier call,
        // which lets calls chain as they do in blocks.
        if (method == null || target == null) return null;
        try {
            // Exceptions thrown inside Create arrive wrapped as InvocationTargetException and are
            // swallowed with the rest.
            return method.invoke(target, args);
        } catch (ReflectiveOperationException | RuntimeException threw) {
            return null;
        }
    }
}
