/*
 * Sets up the client on NeoForge. It installs the NeoForge world-render bridge, then runs the
 * shared client init, then registers BloodGraphicsScreen as this mod's config screen, built over
 * the parent screen that NeoForge passes in.
 */
package lorvalin.hemodynamics.client.neoforge;

import lorvalin.hemodynamics.client.HemodynamicsClient;
import lorvalin.hemodynamics.client.event.WorldRenderEvents;
import lorvalin.hemodynamics.client.event.neoforge.WorldRenderEventsImpl;
import lorvalin.hemodynamics.client.gui.BloodGraphicsScreen;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

public final class HemodynamicsNeoForgeClient {
   private HemodynamicsNeoForgeClient() {
   }

   public static void init(ModContainer container) {
      WorldRenderEvents.install(WorldRenderEventsImpl::registerPlatform);
      HemodynamicsClient.init();
      container.registerExtensionPoint(IConfigScreenFactory.class, (mod, parent) -> new BloodGraphicsScreen(parent));
   }
}
