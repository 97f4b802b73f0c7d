/*
 * Fabric common startup installs the Fabric start-tracking registrar into BloodEventPlatform, then
 * runs shared Hemodynamics initialization.
 */
package lorvalin.hemodynamics.fabric;

import lorvalin.hemodynamics.Hemodynamics;
import lorvalin.hemodynamics.event.BloodEventPlatform;
import lorvalin.hemodynamics.event.fabric.BloodEventPlatformImpl;

import net.fabricmc.api.ModInitializer;

/** Fabric entrypoint (common + dedicated server). */
public final class HemodynamicsFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        // Must come first, because BloodEventPlatform's registrar is null until installed and
        // registerStartTracking would then throw.
        BloodEventPlatform.install(BloodEventPlatformImpl::registerStartTracking);
        Hemodynamics.init();
    }
}
