/*
 * Mixin accessor exposing class_4592's getHeadParts and getBodyParts methods, its headScaled flag,
 * and its child head and body scale and offset fields, so blood code can read them from outside
 * the class.
 */
package lorvalin.hemodynamics.client.mixin;

import net.minecraft.class_4592;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Every method carries the hemodynamics$ prefix to keep its name apart from class_4592's own
 * members.
 */
@Mixin(class_4592.class)
public interface BloodAnimalModelAccessor {
    @Invoker("getHeadParts")
    Iterable<class_630> hemodynamics$bloodHeadParts();

    @Invoker("getBodyParts")
    Iterable<class_630> hemodynamics$bloodBodyParts();

    @Accessor("headScaled")
    boolean hemodynamics$headScaled();

    @Accessor("childHeadYOffset")
    float hemodynamics$childHeadYOffset();

    @Accessor("childHeadZOffset")
    float hemodynamics$childHeadZOffset();

    @Accessor("invertedChildHeadScale")
    float hemodynamics$invertedChildHeadScale();

    @Accessor("invertedChildBodyScale")
    float hemodynamics$invertedChildBodyScale();

    @Accessor("childBodyYOffset")
    float hemodynamics$childBodyYOffset();
}
