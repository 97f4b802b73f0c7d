/*
 * Hands each start-tracking listener to Fabric's entity start-tracking event, adapting its
 * onStartTracking method to Fabric's callback.
 */
package lorvalin.hemodynamics.event.fabric;

import lorvalin.hemodynamics.event.BloodEventPlatform;

import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;

/** Fabric registrar for start-tracking listeners. */
public final class BloodEventPlatformImpl {
    private BloodEventPlatformImpl() {}

    public static void registerStartTracking(BloodEventPlatform.StartTracking listener) {
        EntityTrackingEvents.START_TRACKING.register(listener::onStartTracking);
    }
}
