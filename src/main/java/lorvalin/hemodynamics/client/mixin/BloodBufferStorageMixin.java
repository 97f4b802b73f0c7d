package lorvalin.hemodynamics.client.mixin;

import java.util.Map;

import lorvalin.hemodynamics.client.render.BloodFixedLayers;

import net.minecraft.class_1921;
import net.minecraft.class_4599;
import net.minecraft.class_9799;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives the blood layers builders of their own in the entity consumers, so fetching one while an
 * entity layer is written does not draw that layer early.
 */
@Mixin(class_4599.class)
public abstract class BloodBufferStorageMixin {
    /** The entity consumers' own map, so layers added here are theirs. */
    @Shadow
    @Final
    private Map<class_1921, class_9799> field_20958;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void hemodynamics$fixBloodLayers(CallbackInfo ci) {
        for (class_1921 layer : BloodFixedLayers.all()) {
            field_20958.putIfAbsent(layer, new class_9799(layer.method_22722()));
        }
    }
}
