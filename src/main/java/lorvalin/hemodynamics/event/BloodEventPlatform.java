package lorvalin.hemodynamics.event;

import java.util.function.Consumer;

import net.minecraft.class_1297;
import net.minecraft.class_3222;

/**
 * Platform bridge for the system events Hemodynamics needs. The loader entrypoint
 * installs the registrar that start-tracking listeners are handed to.
 */
public final class BloodEventPlatform {
    @FunctionalInterface
    public interface StartTracking {
        void onStartTracking(class_1297 entity, class_3222 player);
    }

    private static Consumer<StartTracking> platform;

    private BloodEventPlatform() {}

    /**
     * Must run before any registerStartTracking call.
     */
    public static void install(Consumer<StartTracking> registrar) {
        platform = registrar;
    }

    /**
     * Throws NullPointerException if install has not run yet.
     */
    public static void registerStartTracking(StartTracking listener) {
        platform.accept(listener);
    }
}
