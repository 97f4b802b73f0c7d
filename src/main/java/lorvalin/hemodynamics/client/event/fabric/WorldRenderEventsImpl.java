/*
 * Connects Fabric's world-render events to the loader-neutral dispatcher. registerPlatform has the
 * shape of the Dispatcher consumer that WorldRenderEvents.install accepts. It subscribes once to
 * each of four Fabric events, and each callback wraps Fabric's context in a new FabricContext
 * before dispatching it under the matching stage. The wrapper only forwards each accessor to the
 * Fabric context, so listeners see Fabric's values through the loader-neutral interface.
 */
package lorvalin.hemodynamics.client.event.fabric;

import lorvalin.hemodynamics.client.event.WorldRenderEvents;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4604;
import net.minecraft.class_638;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public final class WorldRenderEventsImpl {
    private WorldRenderEventsImpl() {
    }

    /*
     * Maps Fabric's world-render events onto the loader-neutral stages;
     * BEFORE_DEBUG_RENDER serves as AFTER_BLOCK_ENTITIES.
     */
    public static void registerPlatform(WorldRenderEvents.Dispatcher dispatcher) {
        // Calling this more than once would subscribe again, and each stage would then be
        // dispatched once per subscription on every frame.
        net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents.BEFORE_ENTITIES.register(context ->
                dispatcher.dispatch(WorldRenderEvents.Stage.BEFORE_ENTITIES, new FabricContext(context)));
        net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents.AFTER_ENTITIES.register(context ->
                dispatcher.dispatch(WorldRenderEvents.Stage.AFTER_ENTITIES, new FabricContext(context)));
        net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents.BEFORE_DEBUG_RENDER.register(context ->
                dispatcher.dispatch(WorldRenderEvents.Stage.AFTER_BLOCK_ENTITIES, new FabricContext(context)));
        net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents.AFTER_TRANSLUCENT.register(context ->
                dispatcher.dispatch(WorldRenderEvents.Stage.AFTER_TRANSLUCENT, new FabricContext(context)));
    }

    /**
     * Holds nothing but the delegate, so each accessor reads the Fabric context at the moment it
     * is called.
     */
    private record FabricContext(WorldRenderContext delegate) implements lorvalin.hemodynamics.client.event.WorldRenderContext {
        @Override
        public class_4587 matrixStack() {
            return delegate.matrixStack();
        }

        @Override
        public Matrix4f viewMatrix() {
            // Replaces the interface default, which multiplies the RenderSystem model-view matrix
            // by the matrix-stack pose, with Fabric's positionMatrix. The matrix is copied into a
            // new Matrix4f so a listener can modify the result without touching Fabric's instance.
            return new Matrix4f(delegate.positionMatrix());
        }

        @Override
        public float tickDelta() {
            return delegate.tickCounter().method_60637(false);
        }

        @Override
        public class_4184 camera() {
            return delegate.camera();
        }

        @Override
        public class_638 world() {
            return delegate.world();
        }

        @Override
        public @Nullable class_4604 frustum() {
            // Fabric may supply no frustum, so listeners must handle null before using it for
            // culling.
            return delegate.frustum();
        }
    }
}
