package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

import standin.game.GeoMob;

/**
 * Stand-in for Minecraft's EntityRenderDispatcher (intermediary class_898): the renderer of each
 * entity type drawn here (bipeds with armour and held items, players, two animals, and a mob
 * drawn with GeckoLib) and the held-item renderer they share.
 */
public class class_898 {
    private final Map<class_1299<?>, class_897<?>> renderers = new HashMap<>();
    private final class_759 heldItemRenderer = new class_759(this, new class_918());

    public class_898(class_5599 models) {
        // Players share one renderer here, unlike Minecraft, which keeps one for each skin model,
        // wide and slim.
        renderers.put(class_1299.PLAYER, new class_1007(models, heldItemRenderer));
        renderers.put(class_1299.ZOMBIE, biped(models, "zombie/zombie"));
        renderers.put(class_1299.SKELETON, biped(models, "skeleton/skeleton"));
        renderers.put(class_1299.PIG, textured(new class_597<>(class_5599.quadruped(6, 10, 8, 16)), "pig/pig"));
        renderers.put(class_1299.COW, textured(new class_597<>(class_5599.quadruped(12, 12, 10, 18)), "cow/cow"));
        renderers.put(class_1299.GEO_MOB, new GeoEntityRenderer<GeoMob>(GeoMob.model(), GeoMob.TEXTURE));
    }

    private static <M extends class_583<class_1309>> class_922<class_1309, M> textured(M model, String texture) {
        class_2960 id = class_2960.method_60655("minecraft", "textures/entity/" + texture + ".png");
        return new class_922<>(model) {
            @Override
            public class_2960 method_3931(class_1309 entity) {
                return id;
            }
        };
    }

    private class_922<class_1309, class_572<class_1309>> biped(class_5599 models, String texture) {
        class_922<class_1309, class_572<class_1309>> renderer = textured(new class_572<>(class_5599.biped(0.0F, 64, false)), texture);
        renderer.method_4046(new class_970<>(renderer, new class_572<>(models.method_32072(class_5602.field_27579)),
                new class_572<>(models.method_32072(class_5602.field_27580))));
        renderer.method_4046(new class_989<>(renderer, heldItemRenderer));
        return renderer;
    }

    /** getHeldItemRenderer */
    public class_759 method_43336() {
        return heldItemRenderer;
    }

    /** getRenderer: null for an entity not drawn here. */
    @SuppressWarnings("unchecked")
    public <T extends class_1297> class_897<T> method_3953(T entity) {
        return (class_897<T>) renderers.get(entity.method_5864());
    }

    /** render: the entity with its feet at x, y, z from the camera. */
    public <T extends class_1297> void method_3954(T entity, double x, double y, double z, float yaw, float tickDelta,
                                                   class_4587 matrices, class_4597 consumers, int light) {
        class_897<T> renderer = method_3953(entity);
        if (renderer == null) return;
        matrices.method_22903();
        matrices.method_22904(x, y, z);
        // Only the entity itself is drawn, with no shadow, fire or hitbox, unlike Minecraft's
        // dispatcher, which adds those around the renderer's call.
        renderer.method_3936(entity, yaw, tickDelta, matrices, consumers, light);
        matrices.method_22909();
    }
}
