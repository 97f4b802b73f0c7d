package net.fabricmc.fabric.api.client.rendering.v1;

import dev.architectury.event.Event;

/** Stand-in for Fabric API's WorldRenderEvents: the stages of a world frame, fired by the host's renderer. */
public final class WorldRenderEvents {
    /**
     * Only four stages exist here; Fabric API also has others, such as START, LAST and END.
     */
    public static final Event<BeforeEntities> BEFORE_ENTITIES = new Event<>(BeforeEntities.class);
    public static final Event<AfterEntities> AFTER_ENTITIES = new Event<>(AfterEntities.class);
    public static final Event<DebugRender> BEFORE_DEBUG_RENDER = new Event<>(DebugRender.class);
    public static final Event<AfterTranslucent> AFTER_TRANSLUCENT = new Event<>(AfterTranslucent.class);

    private WorldRenderEvents() {}

    @FunctionalInterface
    public interface BeforeEntities {
        void beforeEntities(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface AfterEntities {
        void afterEntities(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface DebugRender {
        void beforeDebugRender(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface AfterTranslucent {
        void afterTranslucent(WorldRenderContext context);
    }
}
