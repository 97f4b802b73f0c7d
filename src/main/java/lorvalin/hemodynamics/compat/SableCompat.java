/*
 * Bridges to the optional Sable companion API purely through reflection. The static block looks up
 * its classes, methods and constructor once, and PRESENT becomes true only if every lookup
 * resolved. The public helpers then find sub-levels that intersect a box or contain a chunk, and
 * move positions and directions between world space and a sub-level's plot space through its
 * logical pose. They also list the plot chunks a sub-level covers and bake a client render pose
 * into a matrix. Every reflective call goes through call, so failures become null and the helpers
 * fall back to their input, an empty list or null.
 */
package lorvalin.hemodynamics.compat;

import lorvalin.hemodynamics.Hemodynamics;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4d;
import org.joml.Vector3d;

/** Optional Sable bridge, reached through reflection; converts between world and plot coordinates. */
public final class SableCompat {
    /**
     * Intersecting, inPlot, containing, project and renderMatrix check this flag before touching
     * the Method fields, which may be null or only partly set when it is false.
     */
    public static final boolean PRESENT;
    /**
     * Read from the companion class's public static INSTANCE field, and used as the receiver for
     * the companion-level methods.
     */
    private static Object companion;
    private static Method getAllIntersecting;
    private static Method getContaining;
    private static Method isInPlotGrid;
    private static Method projectOut;
    private static Method getContainingClient;
    private static Constructor<?> boundingBox;
    private static Method logicalPose;
    private static Method subLevelBounds;
    private static Method renderPose;
    private static Method transformPosition;
    private static Method transformPositionInverse;
    private static Method transformNormal;
    private static Method transformNormalInverse;
    private static Method bakeIntoMatrix;
    private static Method minX;
    private static Method minY;
    private static Method minZ;
    private static Method maxX;
    private static Method maxY;
    private static Method maxZ;

    static {
        boolean present = false;

        try {
            Class<?> companionType = Class.forName("dev.ryanhcode.sable.companion.SableCompanion");
            Class<?> access = Class.forName("dev.ryanhcode.sable.companion.SubLevelAccess");
            Class<?> clientAccess = Class.forName("dev.ryanhcode.sable.companion.ClientSubLevelAccess");
            Class<?> pose = Class.forName("dev.ryanhcode.sable.companion.math.Pose3dc");
            Class<?> bounds = Class.forName("dev.ryanhcode.sable.companion.math.BoundingBox3dc");
            Class<?> bounds3d = Class.forName("dev.ryanhcode.sable.companion.math.BoundingBox3d");

            companion = companionType.getField("INSTANCE").get(null);
            getAllIntersecting = companionType.getMethod("getAllIntersecting", class_1937.class, bounds);
            getContaining = companionType.getMethod("getContaining", class_1937.class, int.class, int.class);
            isInPlotGrid = companionType.getMethod("isInPlotGrid", class_1937.class, int.class, int.class);
            projectOut = companionType.getMethod("projectOutOfSubLevel", class_1937.class, class_243.class);
            getContainingClient = companionType.getMethod("getContainingClient", int.class, int.class);
            boundingBox = bounds3d.getConstructor(double.class, double.class, double.class, double.class,
                    double.class, double.class);

            logicalPose = access.getMethod("logicalPose");
            subLevelBounds = access.getMethod("boundingBox");
            renderPose = clientAccess.getMethod("renderPose", float.class);
            transformPosition = pose.getMethod("transformPosition", class_243.class);
            transformPositionInverse = pose.getMethod("transformPositionInverse", class_243.class);
            transformNormal = pose.getMethod("transformNormal", Vector3d.class);
            transformNormalInverse = pose.getMethod("transformNormalInverse", Vector3d.class);
            bakeIntoMatrix = pose.getMethod("bakeIntoMatrix", Matrix4d.class);
            minX = bounds.getMethod("minX");
            minY = bounds.getMethod("minY");
            minZ = bounds.getMethod("minZ");
            maxX = bounds.getMethod("maxX");
            maxY = bounds.getMethod("maxY");
            maxZ = bounds.getMethod("maxZ");
            // Assigned last, so a failure at any earlier lookup leaves PRESENT false even though
            // some fields were already filled in.
            present = true;
        } catch (ClassNotFoundException ignored) {
            // Sable merely is not installed.
        } catch (ReflectiveOperationException | LinkageError e) {
            Hemodynamics.LOGGER.warn(
                    "Sable is installed but its companion API changed; blood will not land on sub-levels", e);
        }

        PRESENT = present;
    }

    private SableCompat() {}

    /**
     * Builds a Sable bounding box from the six box fields in the order shown and copies whatever
     * iterable comes back into a fresh list. The list is empty when Sable is absent or the call
     * yields nothing. Because construct runs before call, a construction failure escapes as
     * IllegalStateException instead of becoming null.
     */
    public static List<Object> intersecting(class_1937 world, class_238 box) {
        List<Object> found = new ArrayList<>();
        if (!PRESENT) return found;

        Iterable<?> levels = (Iterable<?>) call(getAllIntersecting, companion, world,
                construct(box.field_1323, box.field_1322, box.field_1321,
                        box.field_1320, box.field_1325, box.field_1324));
        if (levels != null) levels.forEach(found::add);
        return found;
    }

    /**
     * Floors before shifting, so negative coordinates map to the right chunk. For x = -0.5, floor
     * gives -1 and -1 >> 4 is -1, whereas a plain int cast would give 0. A null result from call
     * counts as false.
     */
    public static boolean inPlot(class_1937 world, double x, double z) {
        return PRESENT && Boolean.TRUE.equals(call(isInPlotGrid, companion, world,
                (int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4));
    }

    /**
     * Takes chunk coordinates directly, unlike inPlot. Returns null when Sable is absent, no
     * sub-level contains the chunk, or the call fails.
     */
    public static @Nullable Object containing(class_1937 world, int chunkX, int chunkZ) {
        return PRESENT ? call(getContaining, companion, world, chunkX, chunkZ) : null;
    }

    /** Projects a position out of its sub-level into the world; returns input untouched when Sable is absent. */
    public static class_243 project(class_1937 world, class_243 position) {
        if (!PRESENT) return position;
        Object projected = call(projectOut, companion, world, position);
        return projected instanceof class_243 vector ? vector : position;
    }

    /**
     * Applies the inverse logical pose. If logicalPose yields null, call's null-target check skips
     * the transform, and the world position comes back unchanged.
     */
    public static class_243 toPlot(Object subLevel, class_243 world) {
        Object projected = call(transformPositionInverse, call(logicalPose, subLevel), world);
        return projected instanceof class_243 vector ? vector : world;
    }

    /**
     * Mirror of toPlot using the forward pose, with the same fallback to the input.
     */
    public static class_243 toWorld(Object subLevel, class_243 plot) {
        Object projected = call(transformPosition, call(logicalPose, subLevel), plot);
        return projected instanceof class_243 vector ? vector : plot;
    }

    /**
     * Ignores the return value and reads the result back from the same Vector3d, so the transform
     * must write into its argument. If the call yields nothing, the copied direction is returned
     * as it was.
     */
    public static class_243 directionToPlot(Object subLevel, class_243 direction) {
        Vector3d turned = new Vector3d(direction.field_1352, direction.field_1351, direction.field_1350);
        call(transformNormalInverse, call(logicalPose, subLevel), turned);
        return new class_243(turned.x, turned.y, turned.z);
    }

    public static class_243 directionToWorld(Object subLevel, class_243 direction) {
        Vector3d turned = new Vector3d(direction.field_1352, direction.field_1351, direction.field_1350);
        call(transformNormal, call(logicalPose, subLevel), turned);
        return new class_243(turned.x, turned.y, turned.z);
    }

    /** Plot chunks covered by a sub-level; skipped when the area exceeds 1024 chunks. */
    public static void plotChunks(Object subLevel, LongOpenHashSet into) {
        Object bounds = call(subLevelBounds, subLevel);
        if (bounds == null) return;

        // Running extremes of the plot-space first component (index 0) and third component (index
        // 1). Only these two feed the chunk range.
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE};
        double x0 = number(minX, bounds), y0 = number(minY, bounds), z0 = number(minZ, bounds);
        double x1 = number(maxX, bounds), y1 = number(maxY, bounds), z1 = number(maxZ, bounds);

        // Bits 0, 1 and 2 of the corner number pick the max edge on each axis. Corner 5 (binary
        // 101), for example, is (x1, y0, z1). Transforming all eight corners gives the plot-space
        // extent even when the pose rotates the box.
        for (int corner = 0; corner < 8; corner++) {
            class_243 plot = toPlot(subLevel, new class_243(
                    (corner & 1) == 0 ? x0 : x1,
                    (corner & 2) == 0 ? y0 : y1,
                    (corner & 4) == 0 ? z0 : z1));
            min[0] = Math.min(min[0], plot.field_1352);
            min[1] = Math.min(min[1], plot.field_1350);
            max[0] = Math.max(max[0], plot.field_1352);
            max[1] = Math.max(max[1], plot.field_1350);
        }

        // Floor and then shift by 4 to turn a coordinate into a chunk index. For example, x from
        // 10.2 to 40.7 gives chunks 0 through 2.
        int fromX = (int) Math.floor(min[0]) >> 4, fromZ = (int) Math.floor(min[1]) >> 4;
        int toX = (int) Math.floor(max[0]) >> 4, toZ = (int) Math.floor(max[1]) >> 4;
        // Multiplies as long so that huge spans cannot overflow int. A span of 32 by 32 chunks
        // (1024) is kept, while 33 by 32 (1056) adds nothing.
        if ((long) (toX - fromX + 1) * (toZ - fromZ + 1) > 1024L) return;

        for (int x = fromX; x <= toX; x++) {
            for (int z = fromZ; z <= toZ; z++) {
                // The chunk pair becomes the long key the set holds; chunks already in the set are
                // not added twice.
                into.add(class_1923.method_8331(x, z));
            }
        }
    }

    /** Render transform of the sub-level containing this chunk, or null when there is none. */
    public static @Nullable Matrix4d renderMatrix(int chunkX, int chunkZ, float tickDelta, Matrix4d into) {
        if (!PRESENT) return null;
        Object subLevel = call(getContainingClient, companion, chunkX, chunkZ);
        if (subLevel == null) return null;

        Object pose = call(renderPose, subLevel, tickDelta);
        // identity() resets the caller's matrix before the pose is baked into it. The returned
        // object is cast to Matrix4d, and a failed call yields null.
        return pose == null ? null : (Matrix4d) call(bakeIntoMatrix, pose, into.identity());
    }

    /**
     * Unlike call, any failure here is rethrown as IllegalStateException rather than swallowed.
     */
    private static Object construct(double... values) {
        try {
            return boundingBox.newInstance(values[0], values[1], values[2],
                    values[3], values[4], values[5]);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives 0 when the call fails or returns a non-Number, so a broken bounds accessor collapses
     * that edge to zero.
     */
    private static double number(Method method, Object target) {
        Object value = call(method, target);
        return value instanceof Number number ? number.doubleValue() : 0d;
    }

    /**
     * A null target short-circuits, which lets calls be chained on a possibly null result. Any
     * reflective or runtime exception, including one thrown inside the invoked method, turns into
     * null.
     */
    private static @Nullable Object call(Method method, Object target, Object... arguments) {
        if (target == null) return null;
        try {
            return method.invoke(target, arguments);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
