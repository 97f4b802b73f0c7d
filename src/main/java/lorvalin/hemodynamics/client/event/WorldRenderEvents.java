/*
 * Keeps one listener list per Stage and forwards every stage call from the loader to that stage's
 * listeners, in the order they were registered. A loader hook must be supplied through install
 * before the first register call, because that call hands dispatch to the hook, and it does so
 * only once. The lists are copy-on-write, so a listener registered during a dispatch does not
 * disturb the iteration already running.
 */
package lorvalin.hemodynamics.client.event;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Loader-neutral world-render events: registered listeners are dispatched from
 * a single platform registration installed by each loader.
 */
public final class WorldRenderEvents {
    private static final Map<Stage, List<Render>> LISTENERS = new EnumMap<>(Stage.class);

    static {
        // Every stage gets its list up front, so LISTENERS.get(stage) in register and dispatch
        // never returns null.
        for (Stage stage : Stage.values()) LISTENERS.put(stage, new CopyOnWriteArrayList<>());
    }

    private static Consumer<Dispatcher> platform;
    private static boolean platformRegistered;

    private WorldRenderEvents() {
    }

    /** Sets the loader hook that registers the dispatcher on first use. */
    public static void install(Consumer<Dispatcher> registrar) {
        platform = registrar;
    }

    /**
     * synchronized makes the check and set of platformRegistered atomic, so two concurrent first
     * registrations cannot hook the loader twice. The flag is set only after accept returns, so a
     * hook that throws is tried again on the next register.
     */
    public static synchronized void register(Stage stage, Render listener) {
        if (!platformRegistered) {
            platform.accept(WorldRenderEvents::dispatch);
            platformRegistered = true;
        }
        LISTENERS.get(stage).add(listener);
    }

    private static void dispatch(Stage stage, WorldRenderContext context) {
        for (Render listener : LISTENERS.get(stage)) listener.render(context);
    }

    public enum Stage {
        BEFORE_ENTITIES,
        AFTER_ENTITIES,
        AFTER_BLOCK_ENTITIES,
        AFTER_TRANSLUCENT
    }

    @FunctionalInterface
    public interface Render {
        void render(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface Dispatcher {
        void dispatch(Stage stage, WorldRenderContext context);
    }
}
