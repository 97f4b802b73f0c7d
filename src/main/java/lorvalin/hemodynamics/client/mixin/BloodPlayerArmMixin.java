/*
 * Brackets the first-person arm render of a player renderer. At HEAD it prepares the unposed skin
 * through BloodBodyStainClient.prepareUnposed with the client tick delta. It then opens a bare-arm
 * draw with the model, the player's layer, the light and the current matrix. At RETURN it draws
 * the blood on the arm and sleeve parts and closes the bare-arm draw, so each arm drawn gets one
 * begin and one end.
 */
package lorvalin.hemodynamics.client.mixin;

import lorvalin.hemodynamics.client.body.BloodBodyDraw;
import lorvalin.hemodynamics.client.body.BloodBodyStainClient;
import lorvalin.hemodynamics.client.compat.ClientCompat;

import net.minecraft.class_1007;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_630;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Body blood on the first-person arm: a bare-arm draw fitted to the arm's stack, the blood drawn at its end. */
@Mixin(class_1007.class)
public abstract class BloodPlayerArmMixin {
    /** The body is not drawn in first person, so its skin is baked from the standing frame. */
    @Inject(method = "renderArm", at = @At("HEAD"))
    private void hemodynamics$beginArm(class_4587 matrices, class_4597 consumers, int light, class_742 player,
                                       class_630 arm, class_630 sleeve, CallbackInfo ci) {
        class_1007 self = (class_1007) (Object) this;
        BloodBodyStainClient.prepareUnposed(player, self, ClientCompat.tickDelta());
        // The matrix is the stack top at HEAD, before renderArm's body poses the arm parts.
        BloodBodyDraw.beginBareArm(player, self.method_4038(), self.method_3931(player), light,
                matrices.method_23760().method_23761());
    }

    @Inject(method = "renderArm", at = @At("RETURN"))
    private void hemodynamics$endArm(class_4587 matrices, class_4597 consumers, int light, class_742 player,
                                     class_630 arm, class_630 sleeve, CallbackInfo ci) {
        // Runs after the arm and sleeve are drawn, so the blood goes over them, with the same
        // matrices and light.
        BloodBodyStainClient.renderArm(player, ((class_1007) (Object) this).method_4038(), arm, sleeve, matrices,
                consumers, light);
        BloodBodyDraw.endBareArm(player);
    }
}
