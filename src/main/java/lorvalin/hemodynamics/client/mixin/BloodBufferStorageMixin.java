/*
 * At the return of method_54639, adds one builder to the map for each layer from BloodFixedLayers,
 * each sized by that layer's method_22722. putIfAbsent leaves alone any builder the map already
 * holds for a layer, so a second run adds nothing.
 */
package lorvalin.hemodynamics.client.mixin;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;

import lorvalin.hemodynamics.client.render.BloodFixedLayers;

import net.minecraft.class_1921;
import net.minecraft.class_4599;
import net.minecraft.class_9799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives the blood layers builders of their own in the entity consumers, so fetching one while an
 * entity layer is written does not draw that layer early.
 */
@Mixin(class_4599.class)
public abstract class BloodBufferStorageMixin {
    /** The constructor's lambda fills the map the entity consumers keep, so layers added here are theirs. */
    @Inject(method = "method_54639", at = @At("RETURN"))
    private void hemodynamics$fixBloodLayers(Object2ObjectLinkedOpenHashMap<class_1921, class_9799> map,
                                             CallbackInfo ci) {
        // Only layers that BloodFixedLayers.all returns get a separate builder, so a blood layer
        // added elsewhere must be listed there too.
        for (class_1921 layer : BloodFixedLayers.all()) {
            map.putIfAbsent(layer, new class_9799(layer.method_22722()));
        }
    }
}
