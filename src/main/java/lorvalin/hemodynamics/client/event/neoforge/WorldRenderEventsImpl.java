/*
 * Bridges NeoForge's level-render stage events into the mod's own world-render stages.
 * registerPlatform adds one listener to the NeoForge event bus that maps four NeoForge stages onto
 * WorldRenderEvents stages and ignores every other stage. For each matched stage, it passes the
 * dispatcher a new context that wraps the event. That context reads the pose stack, matrices,
 * partial tick, camera and frustum from the wrapped event each time it is asked.
 */
package lorvalin.hemodynamics.client.event.neoforge;

import lorvalin.hemodynamics.client.event.WorldRenderContext;
import lorvalin.hemodynamics.client.event.WorldRenderEvents;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public final class WorldRenderEventsImpl {
   private WorldRenderEventsImpl() {
   }

   public static void registerPlatform(WorldRenderEvents.Dispatcher dispatcher) {
      NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
         RenderLevelStageEvent.Stage stage = event.getStage();
         // The NeoForge stage that follows cutout blocks is reported as the mod's BEFORE_ENTITIES
         // stage.
         if (stage == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            dispatcher.dispatch(WorldRenderEvents.Stage.BEFORE_ENTITIES, new WorldRenderEventsImpl.NeoForgeContext(event));
         } else if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            dispatcher.dispatch(WorldRenderEvents.Stage.AFTER_ENTITIES, new WorldRenderEventsImpl.NeoForgeContext(event));
         } else if (stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            dispatcher.dispatch(WorldRenderEvents.Stage.AFTER_BLOCK_ENTITIES, new WorldRenderEventsImpl.NeoForgeContext(event));
         } else if (stage == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            dispatcher.dispatch(WorldRenderEvents.Stage.AFTER_TRANSLUCENT, new WorldRenderEventsImpl.NeoForgeContext(event));
         }
      });
   }

   private record NeoForgeContext(RenderLevelStageEvent event) implements WorldRenderContext {
      public PoseStack matrixStack() {
         return this.event.getPoseStack();
      }

      public Matrix4f viewMatrix() {
         // Returns a copy, so callers that change the result leave the event's model-view matrix
         // untouched.
         return new Matrix4f(this.event.getModelViewMatrix());
      }

      public float tickDelta() {
         return this.event.getPartialTick().getGameTimeDeltaPartialTick(false);
      }

      public Camera camera() {
         return this.event.getCamera();
      }

      public ClientLevel world() {
         // Read from the client singleton rather than the event; the field is null when no level
         // is loaded.
         return Minecraft.getInstance().level;
      }

      /**
       * Whatever the event supplies is passed through as is, so callers must handle a null
       * frustum.
       */
      @Nullable
      public Frustum frustum() {
         return this.event.getFrustum();
      }
   }
}
