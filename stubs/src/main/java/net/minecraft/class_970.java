package net.minecraft;

/**
 * Stand-in for Minecraft's ArmorFeatureRenderer (intermediary class_970): the armour worn, drawn
 * with a grown biped model posed like the wearer's (leggings with the inner one).
 */
public class class_970<T extends class_1309, M extends class_572<T>, A extends class_572<T>> extends class_3887<T, M> {
    private final A innerModel;
    private final A outerModel;

    public class_970(class_922<T, M> context, A innerModel, A outerModel) {
        super(context);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
    }

    @Override
    public void render(class_4587 matrices, class_4597 consumers, int light, T entity, float tickDelta) {
        method_4169(matrices, consumers, entity, class_1304.field_6174, light, outerModel);
        method_4169(matrices, consumers, entity, class_1304.field_6172, light, innerModel);
        method_4169(matrices, consumers, entity, class_1304.field_6166, light, outerModel);
        method_4169(matrices, consumers, entity, class_1304.field_6169, light, outerModel);
    }

    /**
     * renderArmor: the piece in the slot, if it is armour for that slot, showing the parts the slot
     * covers; its texture is the material's layer 1, or layer 2 for leggings.
     */
    private void method_4169(class_4587 matrices, class_4597 consumers, T entity, class_1304 slot, int light, A model) {
        if (!(entity.method_6118(slot).method_7909() instanceof class_1738 armor) || armor.method_7685() != slot) return;
        method_17165().method_2818(model);
        model.method_2805(false);
        switch (slot) {
            case field_6169 -> model.field_3398.field_3665 = model.field_3394.field_3665 = true;
            case field_6174 -> model.field_3391.field_3665 = model.field_3401.field_3665 = model.field_27433.field_3665 = true;
            case field_6172 -> model.field_3391.field_3665 = model.field_3392.field_3665 = model.field_3397.field_3665 = true;
            default -> model.field_3392.field_3665 = model.field_3397.field_3665 = true;
        }
        // The texture comes from the item id up to its first underscore and is drawn undyed, with
        // no trim or glint, unlike Minecraft, which takes the material's layers, dyes dyeable ones
        // and adds trims and glint.
        String material = armor.getId().getPath().substring(0, armor.getId().getPath().indexOf('_'));
        class_2960 texture = class_2960.method_60655("minecraft", "textures/models/armor/" + material + "_layer_"
                + (slot == class_1304.field_6172 ? 2 : 1) + ".png");
        model.method_2828(matrices, consumers.getBuffer(class_1921.armorCutoutNoCull(texture)), light,
                class_922.OVERLAY, -1);
    }
}
