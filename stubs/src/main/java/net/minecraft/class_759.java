package net.minecraft;

/**
 * Stand-in for Minecraft's HeldItemRenderer (intermediary class_759): draws held items, and in
 * first person the client player's hands (the bare main arm when it holds nothing).
 */
public class class_759 {
    private final class_898 dispatcher;
    private final class_918 itemRenderer;

    public class_759(class_898 dispatcher, class_918 itemRenderer) {
        this.dispatcher = dispatcher;
        this.itemRenderer = itemRenderer;
    }

    /** renderItem: the stack held by the entity, with the stack's model. */
    public void method_3233(class_1309 entity, class_1799 stack, class_811 mode, boolean leftHanded,
                            class_4587 matrices, class_4597 consumers, int light) {
        if (stack.method_7960()) return;
        itemRenderer.method_23179(stack, mode, leftHanded, matrices, consumers, light, class_922.OVERLAY,
                itemRenderer.getModel(stack));
    }

    /** renderItem: both hands of the player in first person, then the consumers drawn. */
    public void method_22976(float tickDelta, class_4587 matrices, class_4597.class_4598 consumers, class_746 player,
                             int light) {
        method_3228(player, tickDelta, true, player.method_6047(), matrices, consumers, light);
        method_3228(player, tickDelta, false, player.method_6079(), matrices, consumers, light);
        consumers.method_22993();
    }

    /** renderFirstPersonItem: the item in one hand, below and ahead of the eyes; the bare main arm when it is empty. */
    private void method_3228(class_742 player, float tickDelta, boolean mainHand, class_1799 item,
                             class_4587 matrices, class_4597 consumers, int light) {
        if (item.method_7960() && !mainHand) return;
        matrices.method_22903();
        // This is Minecraft's hand offset at zero equip progress; the swing and equip movement
        // Minecraft adds on top are left out.
        matrices.method_46416(mainHand ? 0.56F : -0.56F, -0.52F, -0.72F);
        if (item.method_7960()) {
            ((class_1007) dispatcher.<class_1657>method_3953(player)).method_4220(matrices, consumers, light, player);
        } else {
            method_3233(player, item, mainHand ? class_811.FIRST_PERSON_RIGHT_HAND : class_811.FIRST_PERSON_LEFT_HAND,
                    !mainHand, matrices, consumers, light);
        }
        matrices.method_22909();
    }
}
