/*
 * Adapts NeoForge's player start-tracking event to the mod's listener. When a player starts
 * tracking an entity, the listener receives the target and the viewer, but only when the viewer is
 * a ServerPlayer.
 */
package lorvalin.hemodynamics.event.neoforge;

import lorvalin.hemodynamics.event.BloodEventPlatform;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class BloodEventPlatformImpl {
   private BloodEventPlatformImpl() {
   }

   public static void registerStartTracking(BloodEventPlatform.StartTracking listener) {
      NeoForge.EVENT_BUS.addListener((PlayerEvent.StartTracking event) -> {
         Player entity = event.getEntity();
         if (entity instanceof ServerPlayer viewer) {
            listener.onStartTracking(event.getTarget(), viewer);
         }
      });
   }
}
