/*
 * Flattens a GeckoLib bone tree into one BloodRestCuboid per cube, posed at rest. restPose walks
 * each top-level bone depth-first with one shared stack. At each bone it pushes, rotates about the
 * bone's pivot using the initial snapshot, and emits its cubes, each with the cube's own pivot
 * rotation applied to a copy of the current matrix. It then recurses into the children and pops.
 * Each cuboid's bounds come from its cube's vertex extents scaled by 16, and its key from the bone
 * name and cube index.
 */
package lorvalin.hemodynamics.client.body;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_4587;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/** Rest-pose cuboid extraction for GeckoLib models. */
final class BloodGeoShapes {

    private BloodGeoShapes() {
    }

    /**
     * Returns the cuboids in depth-first order: a bone's own cubes, then its children's, then the
     * next top-level bone. An empty bone list gives an empty result.
     */
    static List<BloodRestCuboid> restPose(List<GeoBone> topLevelBones) {
        List<BloodRestCuboid> out = new ArrayList<>();
        class_4587 stack = new class_4587();
        for (GeoBone bone : topLevelBones) {
            restBone(bone, stack, out);
        }
        return out;
    }

    /**
     * A bone flagged never-render is skipped together with its whole subtree; a null flag counts
     * as renderable.
     */
    private static void restBone(GeoBone bone, class_4587 stack, List<BloodRestCuboid> out) {
        if (Boolean.TRUE.equals(bone.shouldNeverRender())) {
            return;
        }
        stack.method_22903();
        // The initial snapshot's rotation is preferred, so the bone's current animated rotation is
        // used only when no snapshot exists.
        BoneSnapshot initial = bone.getInitialSnapshot();
        float rx = initial != null ? initial.getRotX() : bone.getRotX();
        float ry = initial != null ? initial.getRotY() : bone.getRotY();
        float rz = initial != null ? initial.getRotZ() : bone.getRotZ();
        // Rotation is about the pivot: translate to it, rotate Z then Y then X, then translate
        // back. Pivots are divided by 16, so a pivot of 8 moves 0.5.
        stack.method_46416(bone.getPivotX() / 16F, bone.getPivotY() / 16F, bone.getPivotZ() / 16F);
        // A zero angle is skipped, which leaves the result the same as rotating by zero.
        if (rz != 0F) {
            stack.method_22907(class_7833.field_40718.rotation(rz));
        }
        if (ry != 0F) {
            stack.method_22907(class_7833.field_40716.rotation(ry));
        }
        if (rx != 0F) {
            stack.method_22907(class_7833.field_40714.rotation(rx));
        }
        stack.method_46416(-bone.getPivotX() / 16F, -bone.getPivotY() / 16F, -bone.getPivotZ() / 16F);
        List<GeoCube> cubes = bone.getCubes();
        for (int c = 0; c < cubes.size(); c++) {
            // Each cube gets its own copy of the stack matrix, because applyCube changes the
            // matrix it is given and siblings and children still need the unchanged one.
            Matrix4f pose = new Matrix4f(stack.method_23760().method_23761());
            applyCube(pose, cubes.get(c));
            // Dilation is always 0 for GeckoLib cubes here.
            out.add(new BloodRestCuboid(key(bone, c), box(cubes.get(c)), 0F, pose));
        }
        for (GeoBone child : bone.getChildBones()) {
            restBone(child, stack, out);
        }
        // Undoes this bone's transforms so the next sibling starts from the parent's matrix.
        stack.method_22909();
    }

    /**
     * Changes pose in place, appending the cube's own rotation about its pivot in the same Z, Y, X
     * order used for bones; the pivot is divided by 16, the angles are used as given.
     */
    static void applyCube(Matrix4f pose, GeoCube cube) {
        float px = (float) cube.pivot().field_1352 / 16F;
        float py = (float) cube.pivot().field_1351 / 16F;
        float pz = (float) cube.pivot().field_1350 / 16F;
        pose.translate(px, py, pz)
                .rotate(new Quaternionf().rotationZ((float) cube.rotation().field_1350))
                .rotate(new Quaternionf().rotationY((float) cube.rotation().field_1351))
                .rotate(new Quaternionf().rotationX((float) cube.rotation().field_1352))
                .translate(-px, -py, -pz);
    }

    /**
     * Bounds come from the actual vertex positions times 16, so a vertex at 0.25 yields 4; null
     * quads are ignored.
     */
    static BloodBox box(GeoCube cube) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (GeoQuad quad : cube.quads()) {
            if (quad == null) {
                continue;
            }
            for (GeoVertex vertex : quad.vertices()) {
                Vector3f p = vertex.position();
                minX = Math.min(minX, p.x * 16F);
                minY = Math.min(minY, p.y * 16F);
                minZ = Math.min(minZ, p.z * 16F);
                maxX = Math.max(maxX, p.x * 16F);
                maxY = Math.max(maxY, p.y * 16F);
                maxZ = Math.max(maxZ, p.z * 16F);
            }
        }
        // When no vertex was seen, min stays at Float.MAX_VALUE, above max, and the cube becomes
        // an all-zero box instead of an inverted one.
        if (minX > maxX) {
            return new BloodBox(0F, 0F, 0F, 0F, 0F, 0F);
        }
        return new BloodBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Example: bone "arm", cube 2 gives "geo:arm#2"; two bones with the same name produce the same
     * keys.
     */
    static String key(GeoBone bone, int cube) {
        return "geo:" + bone.getName() + "#" + cube;
    }
}
