/*
 * Brackets each living entity's render with body-blood work. Just before the second scale call, it
 * records the body frame matrix through BloodBodyStainClient.captureBodyFrame. It then opens a
 * BloodBodyDraw with the renderer's model and the layer method_3931 picks for the entity. Just
 * before the matrix pop, it draws the body blood in the pose still on the stack and closes the
 * draw. Features drawn between these two points fall inside the open draw.
 */
package lorvalin.hemodynamics.client.mixin;

import lorvalin.hemodynamics.client.body.BloodBodyDraw;
import lorvalin.hemodynamics.client.body.BloodBodyStainClient;

import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Body blood on living entities: the draw spans the model and its features, the blood is drawn at its end. */
@Mixin(class_922.class)
public abstract class BloodLivingRendererMixin {
    /**
     * The second scale is the model's flip (the first is the entity's own scale), so the stack still
     * holds the body frame; the draw begins before the model's layer is fetched.
     */
    @Inject(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/util/math/MatrixStack;scale(FFF)V", ordinal = 1))
    @SuppressWarnings("unchecked")
    private void hemodynamics$beginBody(class_1309 entity, float yaw, float tickDelta, class_4587 matrices,
                                        class_4597 consumers, int light, CallbackInfo ci) {
        // The cast fixes the entity type, so method_3931 can be called with this entity.
        class_922<class_1309, ?> self = (class_922<class_1309, ?>) (Object) this;
        // INVOKE injects before the targeted call, so this matrix has the entity's own scale but
        // not yet the flip.
        BloodBodyStainClient.captureBodyFrame(entity, matrices.method_23760().method_23761());
        BloodBodyDraw.begin(entity, self.method_4038(), null, self.method_3931(entity), light);
    }

    /** Before the last pop the stack still holds the model pose the blood is drawn in. */
    @Inject(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/util/math/MatrixStack;pop()V"))
    private void hemodynamics$endBody(class_1309 entity, float yaw, float tickDelta, class_4587 matrices,
                                      class_4597 consumers, int light, CallbackInfo ci) {
        BloodBodyStainClient.render(entity, ((class_922<?, ?>) (Object) this).method_4038(), matrices, consumers, light);
        // end follows the blood draw, so the blood is drawn while this entity's draw is still
        // open.
        BloodBodyDraw.end(entity);
    }
}
