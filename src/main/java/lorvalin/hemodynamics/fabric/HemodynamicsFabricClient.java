/*
 * Fabric client startup installs the Fabric world-render registrar into WorldRenderEvents, then
 * runs client initialization.
 */
package lorvalin.hemodynamics.fabric;

import lorvalin.hemodynamics.client.HemodynamicsClient;
import lorvalin.hemodynamics.client.event.WorldRenderEvents;
import lorvalin.hemodynamics.client.event.fabric.WorldRenderEventsImpl;

import net.fabricmc.api.ClientModInitializer;

/** Fabric client-only entrypoint. */
public final class HemodynamicsFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Installed before HemodynamicsClient.init() so any world-render hooks registered during
        // client init find the registrar in place.
        WorldRenderEvents.install(WorldRenderEventsImpl::registerPlatform);
        HemodynamicsClient.init();
    }
}
