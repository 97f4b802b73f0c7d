/*
 * Bridges Forge's level-render stage event to the mod's own world-render dispatcher.
 * registerPlatform adds one listener to the Forge event bus that maps four Forge stages onto the
 * mod's stages and ignores every other stage. Each dispatch gets a fresh ForgeContext wrapping
 * that event, which answers the WorldRenderContext queries by reading the event itself.
 */
package lorvalin.hemodynamics.client.event.forge;

import lorvalin.hemodynamics.client.event.WorldRenderContext;
import lorvalin.hemodynamics.client.event.WorldRenderEvents;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;

import org.jetbrains.annotations.Nullable;

public final class WorldRenderEventsImpl {

    private WorldRenderEventsImpl() {
    }

    public static void registerPlatform(WorldRenderEvents.Dispatcher dispatcher) {
        MinecraftForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
            RenderLevelStageEvent.Stage stage = event.getStage();
            // The stage after cutout blocks is reported as the mod's BEFORE_ENTITIES, so those
            // listeners run once opaque and cutout terrain is drawn but before the entity stage.
            if (stage == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
                dispatcher.dispatch(WorldRenderEvents.Stage.BEFORE_ENTITIES, new ForgeContext(event));
            } else if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                dispatcher.dispatch(WorldRenderEvents.Stage.AFTER_ENTITIES, new ForgeContext(event));
            } else if (stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
                dispatcher.dispatch(WorldRenderEvents.Stage.AFTER_BLOCK_ENTITIES, new ForgeContext(event));
            } else if (stage == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
                dispatcher.dispatch(WorldRenderEvents.Stage.AFTER_TRANSLUCENT, new ForgeContext(event));
            }
        });
    }

    /**
     * A record holding only the event, so it is valid only during the stage call that created it.
     */
    private record ForgeContext(RenderLevelStageEvent event) implements WorldRenderContext {

        @Override
        public PoseStack matrixStack() {
            return event.getPoseStack();
        }

        @Override
        public float tickDelta() {
            return event.getPartialTick();
        }

        @Override
        public Camera camera() {
            return event.getCamera();
        }

        @Override
        public ClientLevel world() {
            // Unlike the other accessors, the level is not taken from the event but read from the
            // client through m_91087_().f_91073_.
            return Minecraft.m_91087_().f_91073_;
        }

        @Override
        @Nullable
        public Frustum frustum() {
            return event.getFrustum();
        }
    }
}
