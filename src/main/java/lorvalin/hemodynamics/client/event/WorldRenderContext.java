package lorvalin.hemodynamics.client.event;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4604;
import net.minecraft.class_638;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * What a world-render listener receives, independent of the mod loader.
 */
public interface WorldRenderContext {
    class_4587 matrixStack();

    /**
     * The model-view matrix combined with the current pose of the matrix stack.
     */
    default Matrix4f viewMatrix() {
        // Copies RenderSystem's matrix first, because Matrix4f.mul writes into its receiver. The
        // stack pose is multiplied on the right.
        return new Matrix4f(RenderSystem.getModelViewMatrix()).mul(matrixStack().method_23760().method_23761());
    }

    float tickDelta();

    class_4184 camera();

    class_638 world();

    /**
     * May be null, so listeners must cope without a frustum.
     */
    @Nullable
    class_4604 frustum();
}
