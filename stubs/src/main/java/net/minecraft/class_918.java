package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Minecraft's ItemRenderer (intermediary class_918): an item is drawn as its sprite
 * (from the block atlas) on the two broad faces of a thin slab, in the atlas's entity cutout layer.
 */
public class class_918 {
    private static final class_2960 ATLAS = class_2960.method_60655("minecraft", "textures/atlas/blocks.png");
    private final Map<class_1792, class_1087> models = new HashMap<>();
    private final class_5819 random = class_5819.method_43049(42L);

    /** The item's model: its sprite facing north and south on a slab one pixel thick. */
    public class_1087 getModel(class_1799 stack) {
        return models.computeIfAbsent(stack.method_7909(), item -> {
            class_1058 sprite = class_1058.of(ATLAS,
                    class_2960.method_60655(item.getId().getNamespace(), "item/" + item.getId().getPath()));
            class_238 slab = new class_238(0, 0, 7.5 / 16, 1, 1, 8.5 / 16);
            List<class_2350> cull = new ArrayList<>();
            cull.add(null);
            cull.add(null);
            return new class_1087(List.of(class_776.quad(slab, class_2350.field_11043, sprite),
                    class_776.quad(slab, class_2350.field_11035, sprite)), cull);
        });
    }

    /** renderItem: the model, centred on the stack's origin. */
    public void method_23179(class_1799 stack, class_811 mode, boolean leftHanded, class_4587 matrices,
                             class_4597 consumers, int light, int overlay, class_1087 model) {
        if (stack.method_7960()) return;
        // mode and leftHanded are ignored here, unlike Minecraft's renderItem, which applies the
        // model's display transform for the mode, mirrored for the left hand, and adds the glint.
        matrices.method_22903();
        matrices.method_46416(-0.5F, -0.5F, -0.5F);
        method_23182(model, stack, light, overlay, matrices, consumers.getBuffer(class_1921.entityCutout(ATLAS)));
        matrices.method_22909();
    }

    /** renderBakedItemModel: the quads of each side, then those of none. */
    private void method_23182(class_1087 model, class_1799 stack, int light, int overlay, class_4587 matrices,
                              class_4588 vertices) {
        for (class_2350 side : class_2350.values()) {
            method_23180(matrices, vertices, model.method_4707(null, side, random), stack, light, overlay);
        }
        method_23180(matrices, vertices, model.method_4707(null, null, random), stack, light, overlay);
    }

    /** renderBakedItemQuads: each quad untinted at full brightness. */
    private void method_23180(class_4587 matrices, class_4588 vertices, List<class_777> quads, class_1799 stack,
                              int light, int overlay) {
        for (class_777 quad : quads) {
            // Every quad is drawn untinted, unlike Minecraft, which colours tinted quads from the
            // item's colour provider.
            vertices.method_22920(matrices.method_23760(), quad, new float[] {1, 1, 1, 1}, 1, 1, 1, 1,
                    new int[] {light, light, light, light}, overlay, false);
        }
    }
}
