package lorvalin.hemodynamics.compat;

import lorvalin.hemodynamics.Hemodynamics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_243;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Reads the direction of an Epic Fight attack's swing out of Epic Fight's own
 *  animation assets, by posing the biped armature with the attack's clip.
 *
 *  The swing window comes from the clip's {@code trail_effects} data when it has
 *  any; otherwise it is the fastest stretch of the right-hand tool joint.
 *  Results are kept per animation. */
public final class EpicFightCompat {

    private static final String DAMAGE_SOURCE = "yesman.epicfight.world.damagesource.EpicFightDamageSource";
    private static final String ARMATURE = "/assets/epicfight/animmodels/entity/biped.json";
    private static final String ROOT = "Root";
    private static final String RIGHT_TOOL = "Tool_R";
    /**
     * The fallback swing search steps the clip in 48 equal slices: a 0.96-second clip is sampled
     * every 0.02 seconds.
     */
    private static final int SAMPLES = 48;
    /** Least travel of the tool joint that still counts as a swing. */
    private static final float MIN_TRAVEL = 0.05f;

    private EpicFightCompat() {}

    /** The swing's direction in world space as a unit vector. Null whenever Epic
     *  Fight has no answer - the caller keeps whatever it would have used anyway. */
    @Nullable
    public static class_243 swing(class_1309 attacker, class_1282 source) {
        Class<?> type = epicFightSource(source);
        if (type == null) return null;
        String animation = animation(type, source);
        class_243 local = animation == null ? null
                : SWINGS.computeIfAbsent(animation, name -> measure(type, name)).orElse(null);
        if (local == null) return null;
        // Turn the swing from the attacker's frame into world space by its yaw.
        double yaw = Math.toRadians(attacker.method_43078());
        // Yaw 0 gives forward (0, 0, 1) and right (-1, 0, 0), so a local swing of (1, 0, 0) lands
        // as (-1, 0, 0).
        class_243 forward = new class_243(-Math.sin(yaw), 0, Math.cos(yaw));
        class_243 right = new class_243(-Math.cos(yaw), 0, -Math.sin(yaw));
        // forward and right are perpendicular unit vectors, so a unit local swing stays unit
        // length. The normalize only trims rounding.
        return right.method_1021(local.field_1352).method_1031(0, local.field_1351, 0)
                .method_1019(forward.method_1021(local.field_1350)).method_1029();
    }

    /** Epic Fight's damage source class, found by walking up from the source's
     *  class; null if the source is not one. */
    @Nullable
    private static Class<?> epicFightSource(class_1282 source) {
        // The walk stops at the base class, so subclasses of Epic Fight's source also match. A
        // plain source gives null.
        for (Class<?> type = source.getClass(); type != class_1282.class && type != null; type = type.getSuperclass()) {
            if (type.getName().equals(DAMAGE_SOURCE)) return type;
        }
        return null;
    }

    @Nullable
    private static String animation(Class<?> type, class_1282 source) {
        try {
            Object accessor = type.getMethod("getAnimation").invoke(source);
            // String.valueOf turns a null registry name into "null". That name has no colon, fails
            // in measure and is cached as empty.
            return accessor == null ? null : String.valueOf(accessor.getClass().getMethod("registryName").invoke(accessor));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException changed) {
            return null;
        }
    }

    /** Measured swing directions by animation name; empty when unmeasurable. */
    private static final Map<String, Optional<class_243>> SWINGS = new ConcurrentHashMap<>();

    /** Reads the animation's clip, the biped armature and the clip's optional
     *  {@code data/} file from Epic Fight's resources and measures the swing. */
    private static Optional<class_243> measure(Class<?> epicFight, String animation) {
        // For "ns:a/b/clip" the clip is /assets/ns/animmodels/animations/a/b/clip.json and the
        // data file is .../a/b/data/clip.json. With no slash, data/ sits directly in the
        // animations folder.
        try {
            int colon = animation.indexOf(':');
            String folder = "/assets/" + animation.substring(0, colon) + "/animmodels/animations/";
            String path = animation.substring(colon + 1);
            int slash = path.lastIndexOf('/');
            JsonObject clip = read(epicFight, folder + path + ".json");
            JsonObject armature = read(epicFight, ARMATURE);
            if (clip == null || armature == null || !clip.has("animation")) return Optional.empty();
            Skeleton skeleton = new Skeleton(armature.getAsJsonObject("armature").getAsJsonArray("hierarchy"),
                    clip.getAsJsonArray("animation"));
            JsonObject data = read(epicFight, folder + path.substring(0, slash + 1)
                    + "data/" + path.substring(slash + 1) + ".json");
            // getAsJsonArray gives null when the data file lacks trail_effects, which selects the
            // fastest-burst fallback.
            return skeleton.swing(data == null ? null : data.getAsJsonArray("trail_effects"));
        } catch (IOException | RuntimeException unreadable) {
            Hemodynamics.LOGGER.debug("Could not read Epic Fight attack {}", animation, unreadable);
            return Optional.empty();
        }
    }

    @Nullable
    private static JsonObject read(Class<?> epicFight, String path) throws IOException {
        // Resolved through Epic Fight's own class, so the absolute path reads Epic Fight's
        // resources.
        try (InputStream stream = epicFight.getResourceAsStream(path)) {
            return stream == null ? null
                    : JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The armature posed by one clip: a joint's local matrix is its first
     *  keyframe before the clip starts, linearly blended between keyframes, its
     *  last one after, and its rest transform when the clip does not animate it. */
    private static final class Skeleton {
        private final Map<String, String> parents = new HashMap<>();
        private final Map<String, Matrix4f> rest = new HashMap<>();
        private final Map<String, float[]> times = new HashMap<>();
        private final Map<String, Matrix4f[]> poses = new HashMap<>();
        private final boolean zUp;
        private float length;

        private Skeleton(JsonArray hierarchy, JsonArray clip) {
            // Top-level joints get a null parent. Every node must carry a children array, even an
            // empty one, or the read fails.
            hierarchy.forEach(node -> joint(node.getAsJsonObject(), null));
            boolean zUp = false;
            for (JsonElement element : clip) {
                JsonObject joint = element.getAsJsonObject();
                String name = joint.get("name").getAsString();
                JsonArray time = joint.getAsJsonArray("time");
                JsonArray transforms = joint.getAsJsonArray("transform");
                float[] stamps = new float[time.size()];
                Matrix4f[] matrices = new Matrix4f[time.size()];
                for (int i = 0; i < stamps.length; i++) {
                    stamps[i] = time.get(i).getAsFloat();
                    matrices[i] = matrix(transforms.get(i).getAsJsonArray());
                    // length is the latest keyframe time over all joints, which is the span the
                    // fallback samples.
                    length = Math.max(length, stamps[i]);
                }
                // A z-up clip shows it in the root's first keyframe.
                if (name.equals(ROOT) && matrices.length > 0) {
                    // Only Root's first keyframe is consulted. Without a Root entry the clip is
                    // treated as y-up.
                    zUp = Math.abs(transforms.get(0).getAsJsonArray().get(9).getAsFloat()) > 0.7f;
                }
                times.put(name, stamps);
                poses.put(name, matrices);
            }
            this.zUp = zUp;
        }

        private void joint(JsonObject node, String parent) {
            String name = node.get("name").getAsString();
            parents.put(name, parent);
            rest.put(name, matrix(node.getAsJsonArray("transform")));
            node.getAsJsonArray("children").forEach(child -> joint(child.getAsJsonObject(), name));
        }

        /** The swing's direction, or nothing: {@code start/end} from Epic Fight's
         *  own trail window when the data has one, else around the fastest burst
         *  of the right-hand tool. */
        private Optional<class_243> swing(@Nullable JsonArray trails) {
            String tool = RIGHT_TOOL;
            float start;
            float end;
            // Only the first trail is used, and its joint defaults to Tool_R when absent.
            if (trails != null && !trails.isEmpty()) {
                JsonObject trail = trails.get(0).getAsJsonObject();
                start = trail.get("start_time").getAsFloat();
                end = trail.get("end_time").getAsFloat();
                if (trail.has("joint")) tool = trail.get("joint").getAsString();
            } else {
                int best = 0;
                // Starting at -1 lets the first step win even with no movement. Ties keep the
                // earlier sample.
                float speed = -1f;
                Vector3f last = position(tool, 0);
                for (int s = 1; s <= SAMPLES; s++) {
                    Vector3f now = position(tool, length * s / SAMPLES);
                    if (now.distance(last) > speed) {
                        speed = now.distance(last);
                        best = s;
                    }
                    last = now;
                }
                // The window is two samples either side of the fastest, clamped to the clip. With
                // best 10 of a 0.96-second clip this gives 0.16 to 0.24.
                start = length * Math.max(0, best - 2) / SAMPLES;
                end = length * Math.min(SAMPLES, best + 2) / SAMPLES;
            }
            // Only joints in the armature hierarchy are posed, so a trail naming any other joint
            // yields nothing.
            if (!parents.containsKey(tool)) return Optional.empty();
            Vector3f velocity = position(tool, end).sub(position(tool, start));
            // This also keeps normalize off a zero vector, which would give NaN.
            if (velocity.length() < MIN_TRAVEL) return Optional.empty();
            velocity.normalize();
            // Back from the clip's axes to Minecraft's.
            return Optional.of(zUp ? new class_243(velocity.x, velocity.z, velocity.y)
                    : new class_243(velocity.x, velocity.y, -velocity.z));
        }

        /** The joint's position at {@code time}, in the armature's space. */
        private Vector3f position(String joint, float time) {
            // Starts from identity. apply multiplies the root first, so the result is root × … ×
            // joint.
            Matrix4f world = new Matrix4f();
            apply(joint, time, world);
            return world.getTranslation(new Vector3f());
        }

        private void apply(String joint, float time, Matrix4f world) {
            String parent = parents.get(joint);
            if (parent != null) apply(parent, time, world);
            // Only world is mutated. local may return a stored keyframe matrix, which must stay
            // untouched.
            world.mul(local(joint, time));
        }

        private Matrix4f local(String joint, float time) {
            float[] t = times.get(joint);
            Matrix4f[] pose = poses.get(joint);
            // A joint the clip does not animate keeps its rest matrix.
            if (t == null || t.length == 0) return rest.get(joint);
            if (time <= t[0]) return pose[0];
            for (int i = 1; i < t.length; i++) {
                if (time <= t[i]) {
                    // The floor guards against two keyframes at the same time. Keyframes at 0.2
                    // and 0.4 with time 0.3 give alpha 0.5.
                    float alpha = (time - t[i - 1]) / Math.max(1.0e-6f, t[i] - t[i - 1]);
                    return new Matrix4f(pose[i - 1]).lerp(pose[i], alpha);
                }
            }
            return pose[pose.length - 1];
        }

        /** Epic Fight writes its transforms row-major. */
        private static Matrix4f matrix(JsonArray values) {
            float[] flat = new float[16];
            for (int i = 0; i < 16; i++) flat[i] = values.get(i).getAsFloat();
            // setTransposed turns the row-major array into JOML's column-major layout. Fewer than
            // 16 values throws, which measure catches.
            return new Matrix4f().setTransposed(flat);
        }
    }
}
