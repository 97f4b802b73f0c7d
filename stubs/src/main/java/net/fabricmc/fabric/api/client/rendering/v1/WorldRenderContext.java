package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4604;
import net.minecraft.class_638;
import net.minecraft.class_9779;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/** Stand-in for Fabric API's WorldRenderContext: what a world-render listener is given. */
public interface WorldRenderContext {
    class_4587 matrixStack();

    Matrix4f positionMatrix();

    class_9779 tickCounter();

    class_4184 camera();

    class_638 world();

    @Nullable class_4604 frustum();
}
