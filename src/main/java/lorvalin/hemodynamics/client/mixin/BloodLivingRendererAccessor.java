/*
 * Invoker for class_922's scale method, so blood code can call it with an entity, matrix stack and
 * tick delta from outside the renderer.
 */
package lorvalin.hemodynamics.client.mixin;

import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_922.class)
public interface BloodLivingRendererAccessor {
    @Invoker("scale")
    void hemodynamics$bloodScale(class_1309 entity, class_4587 matrices, float tickDelta);
}
