/*
 * Exposes the sides array of class_630.class_628 instances for reading outside the class.
 */
package lorvalin.hemodynamics.client.mixin;

import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_630.class_628.class)
public interface BloodCuboidAccessor {
    @Accessor("sides")
    class_630.class_593[] hemodynamics$bloodSides();
}
