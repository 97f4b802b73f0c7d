/*
 * Hooks the item renderer at two points. Around renderItem it swaps the consumers for those from
 * BloodItemBlood.heldConsumers and raises the BloodBodyDraw held-item count at HEAD, lowering it
 * at RETURN. This way a stack drawn straight through the item renderer also gets blood. At the
 * head of renderBakedItemQuads it hands BloodVertexTee the list of quads that call is about to
 * write, before any of their vertices arrive.
 */
package lorvalin.hemodynamics.client.mixin;

import java.util.List;

import lorvalin.hemodynamics.client.body.BloodBodyDraw;
import lorvalin.hemodynamics.client.item.BloodItemBlood;
import lorvalin.hemodynamics.client.render.BloodVertexTee;

import net.minecraft.class_1087;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_777;
import net.minecraft.class_811;
import net.minecraft.class_918;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Blood on a stack drawn straight through the item renderer while its holder is drawn, and the
 * quads each item draw is about to write.
 */
@Mixin(class_918.class)
public abstract class BloodItemRendererMixin {
    /**
     * The handlers below take every parameter of this overload in this order, so this descriptor
     * must match it exactly.
     */
    private static final String RENDER_ITEM = "renderItem(Lnet/minecraft/item/ItemStack;"
            + "Lnet/minecraft/client/render/model/json/ModelTransformationMode;ZLnet/minecraft/client/util/math/MatrixStack;"
            + "Lnet/minecraft/client/render/VertexConsumerProvider;IILnet/minecraft/client/render/model/BakedModel;)V";

    /** The holder is looked up before the count rises; inside a held-item draw none is found. */
    @ModifyVariable(method = RENDER_ITEM, at = @At("HEAD"), argsOnly = true)
    private class_4597 hemodynamics$heldBlood(class_4597 consumers, class_1799 stack, class_811 mode, boolean leftHanded,
                                              class_4587 matrices, class_4597 same, int light) {
        // Reached from the held-item hook, the count is already raised there, so no holder is
        // found and consumers that were wrapped upstream are returned without being wrapped a
        // second time.
        class_4597 blooded = BloodItemBlood.heldConsumers(stack, consumers, light);
        BloodBodyDraw.heldItem(true);
        return blooded;
    }

    @Inject(method = RENDER_ITEM, at = @At("RETURN"))
    private void hemodynamics$heldDrawn(class_1799 stack, class_811 mode, boolean leftHanded, class_4587 matrices,
                                        class_4597 consumers, int light, int overlay, class_1087 model, CallbackInfo ci) {
        // Balances the raise at HEAD; a renderItem nested in a held-item draw leaves the outer
        // raise in place.
        BloodBodyDraw.heldItem(false);
    }

    @Inject(method = "renderBakedItemQuads", at = @At("HEAD"))
    private void hemodynamics$expectQuads(class_4587 matrices, class_4588 vertices, List<class_777> quads, class_1799 stack,
                                          int light, int overlay, CallbackInfo ci) {
        // Runs once per renderBakedItemQuads call, so each expect covers exactly the quads of that
        // one call.
        BloodVertexTee.expect(quads);
    }
}
