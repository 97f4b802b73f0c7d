package lorvalin.hemodynamics.mixin;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.class_3898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the chunk loading manager's entity tracker map, keyed by entity id. */
@Mixin(class_3898.class)
public interface ChunkLoadingManagerAccessor {
    /**
     * Reads the field named entityTrackers; BloodPlayerLookup keys it by the entity's
     * method_5628() id.
     */
    @Accessor("entityTrackers")
    Int2ObjectMap<EntityTrackerAccessor> hemodynamics$getEntityTrackers();
}
