/*
 * Exposes class_630's cuboids list and its children map keyed by name, letting blood code walk a
 * part's cuboids and descend into child parts.
 */
package lorvalin.hemodynamics.client.mixin;

import java.util.List;
import java.util.Map;

import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_630.class)
public interface BloodModelPartAccessor {
    @Accessor("cuboids")
    List<class_630.class_628> hemodynamics$bloodCuboids();

    @Accessor("children")
    Map<String, class_630> hemodynamics$bloodChildren();
}
