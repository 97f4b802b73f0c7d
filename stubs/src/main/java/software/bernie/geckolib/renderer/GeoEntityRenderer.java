package software.bernie.geckolib.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_897;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Stand-in for GeckoLib's GeoEntityRenderer: an entity renderer that draws an entity's baked model
 * in one render layer (its texture's), turned to its body yaw, bone by bone, with its extra layers.
 */
public class GeoEntityRenderer<T extends class_1297 & GeoAnimatable> extends class_897<T> implements GeoRenderer<T> {
    private final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    private final BakedGeoModel model;
    private final class_2960 texture;
    private final class_1921 renderType;
    /** The pose the entity was drawn at, set on each render. */
    protected Matrix4f entityRenderTranslations = new Matrix4f();

    public GeoEntityRenderer(BakedGeoModel model, class_2960 texture) {
        this.model = model;
        this.texture = texture;
        this.renderType = class_1921.entityCutoutNoCull(texture);
    }

    @Override
    public class_2960 method_3931(T entity) {
        return texture;
    }

    @Override
    public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 consumers, int light) {
        render(entity, tickDelta, matrices, consumers, light);
    }

    public List<GeoRenderLayer<T>> getRenderLayers() {
        return renderLayers;
    }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) {
        renderLayers.add(layer);
        return this;
    }

    /** Draws the entity at the pose's origin; the layers' pre-render sees the pose before the turn. */
    public void render(T entity, float partialTick, class_4587 poseStack, class_4597 bufferSource, int packedLight) {
        // The overlay is always the plain one here, unlike GeckoLib's renderer, which turns it red
        // while the entity is hurt.
        int overlay = 10 << 16; // the plain overlay: u 0, v 10
        poseStack.method_22903();
        entityRenderTranslations = new Matrix4f(poseStack.method_23760().method_23761());
        class_4588 buffer = bufferSource.getBuffer(renderType);
        for (GeoRenderLayer<T> layer : renderLayers) {
            layer.preRender(poseStack, entity, model, renderType, bufferSource, buffer, partialTick, packedLight, overlay);
        }
        // Only the body yaw turns the model here; GeckoLib's renderer also tips a dying entity
        // over and lays a sleeping one down.
        if (entity instanceof class_1309 living) {
            poseStack.method_22907(new Quaternionf().rotationY((float) Math.toRadians(180.0F - living.field_6283)));
        }
        for (GeoBone bone : model.topLevelBones()) {
            renderBone(poseStack, entity, bone, bufferSource, buffer, partialTick, packedLight, overlay);
        }
        for (GeoRenderLayer<T> layer : renderLayers) {
            layer.render(poseStack, entity, model, renderType, bufferSource, buffer, partialTick, packedLight, overlay);
        }
        poseStack.method_22909();
    }

    private void renderBone(class_4587 poseStack, T entity, GeoBone bone, class_4597 bufferSource,
                            class_4588 buffer, float partialTick, int light, int overlay) {
        if (Boolean.TRUE.equals(bone.shouldNeverRender())) return;
        poseStack.method_22903();
        // Bones have no position offset or scale in this stub, so only the pivot turn applies,
        // unlike GeckoLib, which also moves and scales each bone about its pivot.
        poseStack.method_46416(bone.getPivotX() / 16F, bone.getPivotY() / 16F, bone.getPivotZ() / 16F);
        poseStack.method_22907(new Quaternionf().rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX()));
        poseStack.method_46416(-bone.getPivotX() / 16F, -bone.getPivotY() / 16F, -bone.getPivotZ() / 16F);
        if (!bone.isHidden()) {
            for (GeoCube cube : bone.getCubes()) renderCube(poseStack.method_23760().method_23761(), cube, buffer, light, overlay);
            for (GeoRenderLayer<T> layer : renderLayers) {
                layer.renderForBone(poseStack, entity, bone, renderType, bufferSource, buffer, partialTick, light, overlay);
            }
        }
        for (GeoBone child : bone.getChildBones()) {
            renderBone(poseStack, entity, child, bufferSource, buffer, partialTick, light, overlay);
        }
        poseStack.method_22909();
    }

    /** The cube's faces, turned about its own pivot. */
    private static void renderCube(Matrix4f bone, GeoCube cube, class_4588 buffer, int light, int overlay) {
        Vector3f pivot = new Vector3f((float) cube.pivot().field_1352, (float) cube.pivot().field_1351,
                (float) cube.pivot().field_1350).div(16F);
        Matrix4f pose = new Matrix4f(bone).translate(pivot)
                .rotateZYX((float) cube.rotation().field_1350, (float) cube.rotation().field_1351,
                        (float) cube.rotation().field_1352)
                .translate(pivot.negate());
        Vector3f at = new Vector3f(), normal = new Vector3f();
        for (GeoQuad quad : cube.quads()) {
            if (quad == null) continue;
            pose.transformDirection(quad.normal(), normal).normalize();
            for (GeoVertex vertex : quad.vertices()) {
                pose.transformPosition(vertex.position(), at);
                buffer.method_23919(at.x, at.y, at.z, -1, vertex.texU(), vertex.texV(), overlay, light,
                        normal.x, normal.y, normal.z);
            }
        }
    }
}
