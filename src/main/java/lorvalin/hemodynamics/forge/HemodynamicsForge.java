/*
 * Forge entry point: the constructor registers the mod event bus with Architectury, installs the
 * Forge start-tracking hook, runs common initialisation, and then runs client initialisation on
 * the client only.
 */
package lorvalin.hemodynamics.forge;

import lorvalin.hemodynamics.Hemodynamics;
import lorvalin.hemodynamics.client.forge.HemodynamicsForgeClient;
import lorvalin.hemodynamics.event.BloodEventPlatform;
import lorvalin.hemodynamics.event.forge.BloodEventPlatformImpl;

import dev.architectury.platform.forge.EventBuses;
import dev.architectury.utils.Env;
import dev.architectury.utils.EnvExecutor;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("hemodynamics")
public final class HemodynamicsForge {

    public HemodynamicsForge() {
        EventBuses.registerModEventBus("hemodynamics", FMLJavaModLoadingContext.get().getModEventBus());

        // The hook is installed before Hemodynamics.init, so common setup already has a platform
        // implementation.
        BloodEventPlatform.install(BloodEventPlatformImpl::registerStartTracking);

        Hemodynamics.init();
        // Passing a supplier of a method reference keeps the client class unloaded on a dedicated
        // server.
        EnvExecutor.runInEnv(Env.CLIENT, () -> HemodynamicsForgeClient::init);
    }
}
