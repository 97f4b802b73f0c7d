/*
 * Exposes class_287's building flag, which BloodVertexTee.live reads before reusing a builder.
 */
package lorvalin.hemodynamics.client.mixin;

import net.minecraft.class_287;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_287.class)
public interface BloodBufferBuilderAccessor {
    @Accessor("building")
    boolean hemodynamics$building();
}
