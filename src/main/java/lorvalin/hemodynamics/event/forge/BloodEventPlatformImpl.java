/*
 * Adapts Forge's player start-tracking event to the mod's StartTracking listener, passing on the
 * tracked target and the viewing player.
 */
package lorvalin.hemodynamics.event.forge;

import lorvalin.hemodynamics.event.BloodEventPlatform;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public final class BloodEventPlatformImpl {

    private BloodEventPlatformImpl() {
    }

    public static void registerStartTracking(BloodEventPlatform.StartTracking listener) {
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.StartTracking event) -> {
            Player player = event.getEntity();
            // Events whose player is not a ServerPlayer are dropped, because the listener takes a
            // ServerPlayer viewer.
            if (player instanceof ServerPlayer viewer) {
                listener.onStartTracking(event.getTarget(), viewer);
            }
        });
    }
}
