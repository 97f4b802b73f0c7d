package net.minecraft;

import org.joml.Quaternionf;

/** Stand-in for Minecraft's HeldItemFeatureRenderer (intermediary class_989): the items in a biped's hands. */
public class class_989<T extends class_1309, M extends class_572<T>> extends class_3887<T, M> {
    private final class_759 heldItemRenderer;

    public class_989(class_922<T, M> context, class_759 heldItemRenderer) {
        super(context);
        this.heldItemRenderer = heldItemRenderer;
    }

    @Override
    public void render(class_4587 matrices, class_4597 consumers, int light, T entity, float tickDelta) {
        // The main hand is always drawn in the right arm, unlike Minecraft, which puts it in
        // whichever arm is the entity's main arm.
        method_4192(entity, entity.method_6047(), class_811.THIRD_PERSON_RIGHT_HAND, class_1306.field_6183, matrices,
                consumers, light);
        method_4192(entity, entity.method_6079(), class_811.THIRD_PERSON_LEFT_HAND, class_1306.field_6182, matrices,
                consumers, light);
    }

    /** renderItem: the item at the end of the arm, in the arm's pose. */
    private void method_4192(T entity, class_1799 stack, class_811 mode, class_1306 arm, class_4587 matrices,
                             class_4597 consumers, int light) {
        if (stack.method_7960()) return;
        boolean left = arm == class_1306.field_6182;
        matrices.method_22903();
        (left ? method_17165().field_27433 : method_17165().field_3401).method_22703(matrices);
        matrices.method_22907(new Quaternionf().rotationXYZ((float) Math.toRadians(-90), (float) Math.PI, 0));
        matrices.method_46416((left ? 1 : -1) / 16.0F, 0.125F, -0.625F);
        heldItemRenderer.method_3233(entity, stack, mode, left, matrices, consumers, light);
        matrices.method_22909();
    }
}
