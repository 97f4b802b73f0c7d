/*
 * Adds a GeckoLib render layer that paints body blood on animated entities by recording their
 * bones and then replaying them. preRender resets the layer, checks that the entity is bloody and
 * that its renderer exposes a body frame, and derives the body-to-model scale. renderForBone
 * stores each visible bone that has cubes, together with a copy of its current pose. render hands
 * those bones and poses to BloodBodyBoxes and then clears everything. The recording fields are
 * shared by these three calls, so for one entity they must run in that order.
 */
package lorvalin.hemodynamics.client.body;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** The body-blood pass for GeckoLib models, as one render layer.
 *
 *  <p>Each visible bone with cubes is recorded with its live pose during the bone walk; the stains
 *  are then drawn over the recorded cubes in one pass, so they follow whatever the animation does. */
public final class BloodGeoLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {

    /**
     * A Y offset of 0.01, applied negated as the first step of bodyToModel.
     */
    private static final float MODEL_LIFT = 0.01F;

    /**
     * These are parallel lists: poses.get(i) is the pose that was captured when bones.get(i) was
     * recorded.
     */
    private final List<GeoBone> bones = new ArrayList<>();
    private final List<Matrix4f> poses = new ArrayList<>();
    private final Matrix4f bodyToModel = new Matrix4f();
    /**
     * The entity whose bones are being recorded; null means this frame is not being painted.
     */
    private class_1309 recording;
    private BakedGeoModel model;

    private BloodGeoLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    /** Adds the blood layer to a GeckoLib entity renderer. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void attach(Object rendererObject) {
        GeoEntityRenderer renderer = (GeoEntityRenderer) rendererObject;
        renderer.addRenderLayer(new BloodGeoLayer<>((GeoRenderer) renderer));
    }

    public void preRender(class_4587 poseStack, T animatable, BakedGeoModel bakedModel, class_1921 renderType,
                          class_4597 bufferSource, class_4588 buffer, float partialTick, int packedLight, int packedOverlay) {
        // Resets first, so bones left over from a frame whose render never ran cannot be replayed
        // for this entity.
        stop();
        if (!(animatable instanceof class_1309 entity) || !BloodBodyStainClient.bloody(entity)
                || !(renderer instanceof BloodGeoFrame frame)) {
            return;
        }
        recording = entity;
        model = bakedModel;

        // Undo the scale between the entity's body frame and this pose, and lift the model slightly.
        Matrix4f render = new Matrix4f(frame.hemodynamics$bloodEntityFrame()).invert()
                .mul(poseStack.method_23760().method_23761());
        // For example, if the pose is drawn at twice the body frame's scale, scale is 2 and
        // bodyToModel shrinks by 0.5. The 0.001 floor keeps a zero scale from dividing by zero and
        // caps the factor at 1000.
        Vector3f scale = render.getScale(new Vector3f());
        bodyToModel.identity()
                .translate(0.0F, -MODEL_LIFT, 0.0F)
                .scale(1.0F / Math.max(0.001F, scale.x), 1.0F / Math.max(0.001F, scale.y), 1.0F / Math.max(0.001F, scale.z));
    }

    public void renderForBone(class_4587 poseStack, T animatable, GeoBone bone, class_1921 renderType,
                              class_4597 bufferSource, class_4588 buffer, float partialTick, int packedLight, int packedOverlay) {
        if (recording != null && animatable == recording && !bone.isHidden() && !bone.getCubes().isEmpty()) {
            bones.add(bone);
            // The stack's matrix keeps changing during the bone walk, so a copy of it is stored.
            poses.add(new Matrix4f(poseStack.method_23760().method_23761()));
        }
    }

    public void render(class_4587 poseStack, T animatable, BakedGeoModel bakedModel, class_1921 renderType,
                       class_4597 bufferSource, class_4588 buffer, float partialTick, int packedLight, int packedOverlay) {
        if (recording != null && animatable == recording && !bones.isEmpty()) {
            // Read into a local so the rest-pose supplier still holds the model after stop clears
            // the field.
            BakedGeoModel restModel = model;
            // The rest pose comes from the baked model; the draw replays every recorded bone's cubes.
            BloodBodyBoxes.render(recording, restModel, () -> BloodGeoShapes.restPose(restModel.topLevelBones()), bodyToModel, builder -> {
                for (int boneIndex = 0; boneIndex < bones.size(); boneIndex++) {
                    GeoBone bone = bones.get(boneIndex);
                    List<GeoCube> cubes = bone.getCubes();
                    for (int cubeIndex = 0; cubeIndex < cubes.size(); cubeIndex++) {
                        // Makes a fresh copy for each cube, because applyCube changes the matrix
                        // and the bone's recorded pose is reused for every one of its cubes.
                        Matrix4f pose = new Matrix4f(poses.get(boneIndex));
                        BloodGeoShapes.applyCube(pose, cubes.get(cubeIndex));
                        builder.accept(
                                pose,
                                BloodGeoShapes.key(bone, cubeIndex),
                                BloodGeoShapes.box(cubes.get(cubeIndex)),
                                Float.MAX_VALUE);
                    }
                }
            }, bufferSource, packedLight);
        }
        // Runs even when nothing was drawn, so the next entity starts with empty lists.
        stop();
    }

    private void stop() {
        recording = null;
        model = null;
        bones.clear();
        poses.clear();
    }

}
