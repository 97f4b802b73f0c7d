package net.minecraft;

/**
 * Stand-in for Minecraft's PlayerEntityRenderer (intermediary class_1007): players with the wide
 * default skin, drawn at 15/16 size with armour and held items; in first person, one bare arm.
 */
public class class_1007 extends class_922<class_1657, class_591<class_1657>> {
    private static final class_2960 TEXTURE = class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png");

    public class_1007(class_5599 models, class_759 heldItems) {
        super(new class_591<>(class_5599.biped(0.0F, 64, true)));
        method_4046(new class_970<>(this, new class_572<>(models.method_32072(class_5602.field_27579)),
                new class_572<>(models.method_32072(class_5602.field_27580))));
        method_4046(new class_989<>(this, heldItems));
    }

    /**
     * Always the wide default skin in this stub; Minecraft returns the texture of the player's own
     * skin.
     */
    @Override
    public class_2960 method_3931(class_1657 player) {
        return TEXTURE;
    }

    @Override
    protected void method_4042(class_1657 player, class_4587 matrices, float amount) {
        matrices.method_22905(0.9375F, 0.9375F, 0.9375F);
    }

    /** renderRightArm */
    public void method_4220(class_4587 matrices, class_4597 consumers, int light, class_742 player) {
        method_23205(matrices, consumers, light, player, model.field_3401, model.field_3486);
    }

    /** renderArm: the arm, unturned, in the skin's solid layer, then its sleeve in the translucent one. */
    private void method_23205(class_4587 matrices, class_4597 consumers, int light, class_742 player, class_630 arm,
                              class_630 sleeve) {
        class_2960 texture = method_3931(player);
        arm.pitch = 0.0F;
        arm.render(matrices, consumers.getBuffer(class_1921.entitySolid(texture)), light, OVERLAY);
        sleeve.pitch = 0.0F;
        sleeve.render(matrices, consumers.getBuffer(class_1921.entityTranslucent(texture)), light, OVERLAY);
    }
}
