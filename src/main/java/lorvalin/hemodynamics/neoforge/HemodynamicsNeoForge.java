/*
 * Serves as the NeoForge mod entry point, which the loader builds with the mod's container. It
 * installs the start-tracking bridge, runs the common init, and then runs client init only on the
 * client.
 */
package lorvalin.hemodynamics.neoforge;

import lorvalin.hemodynamics.Hemodynamics;
import lorvalin.hemodynamics.client.neoforge.HemodynamicsNeoForgeClient;
import lorvalin.hemodynamics.event.BloodEventPlatform;
import lorvalin.hemodynamics.event.neoforge.BloodEventPlatformImpl;

import dev.architectury.utils.Env;
import dev.architectury.utils.EnvExecutor;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod("hemodynamics")
public final class HemodynamicsNeoForge {
   public HemodynamicsNeoForge(ModContainer container) {
      BloodEventPlatform.install(BloodEventPlatformImpl::registerStartTracking);
      Hemodynamics.init();
      // The nested supplier means the client class is only reached when running on the client
      // side.
      EnvExecutor.runInEnv(Env.CLIENT, () -> () -> HemodynamicsNeoForgeClient.init(container));
   }
}
