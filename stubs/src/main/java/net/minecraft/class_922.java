package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Quaternionf;

/**
 * Stand-in for Minecraft's LivingEntityRenderer (intermediary class_922): draws a living entity
 * with its model, turned to its body yaw, then its features (armour, held items).
 */
public abstract class class_922<T extends class_1309, M extends class_583<T>> extends class_897<T> {
    /** The overlay of an entity that is not hurt: u 0, v 10. */
    public static final int OVERLAY = 10 << 16;
    protected M model;
    private final List<class_3887<T, M>> features = new ArrayList<>();

    protected class_922(M model) {
        this.model = model;
    }

    /** getModel */
    public M method_4038() {
        return model;
    }

    /** addFeature */
    public void method_4046(class_3887<T, M> feature) {
        features.add(feature);
    }

    /** scale: the renderer's own scaling of the entity; none unless a renderer has one. */
    protected void method_4042(T entity, class_4587 matrices, float amount) {
    }

    /** setupTransforms: turns the body to its yaw. */
    protected void method_4058(T entity, class_4587 matrices, float animationProgress, float bodyYaw, float tickDelta,
                               float scale) {
        // Only the yaw turn here; Minecraft's also tips a dying entity over.
        matrices.method_22907(new Quaternionf().rotationY((float) Math.toRadians(180.0F - bodyYaw)));
    }

    /**
     * render: scaled by the entity's own scale and turned to the body yaw, the model is flipped
     * upright, scaled and lowered so its pixel 24 stands on the feet; then drawn in its texture's
     * layer, then the features.
     */
    @Override
    public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 consumers, int light) {
        matrices.method_22903();
        float scale = entity.method_55693();
        matrices.method_22905(scale, scale, scale);
        method_4058(entity, matrices, entity.field_6012 + tickDelta, entity.field_6283, tickDelta, scale);
        matrices.method_22905(-1.0F, -1.0F, 1.0F);
        method_4042(entity, matrices, tickDelta);
        matrices.method_46416(0.0F, -1.501F, 0.0F);
        class_4588 vertices = consumers.getBuffer(class_1921.entityCutoutNoCull(method_3931(entity)));
        // The overlay is always the unhurt one and the model is never posed by setAngles, unlike
        // Minecraft, which animates the limbs each frame and tints a hurt entity red.
        model.method_2828(matrices, vertices, light, OVERLAY, -1);
        for (class_3887<T, M> feature : features) feature.render(matrices, consumers, light, entity, tickDelta);
        matrices.method_22909();
    }
}
