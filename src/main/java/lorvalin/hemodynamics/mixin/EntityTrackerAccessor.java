/*
 * Mixin accessor exposing the listeners field of the nested EntityTracker class as a Set of
 * class_5629.
 */
package lorvalin.hemodynamics.mixin;

import java.util.Set;

import net.minecraft.class_5629;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.server.world.ServerChunkLoadingManager$EntityTracker")
public interface EntityTrackerAccessor {

    /**
     * The hemodynamics$ prefix keeps the generated getter from clashing with target members.
     */
    @Accessor("listeners")
    Set<class_5629> hemodynamics$getListeners();
}
