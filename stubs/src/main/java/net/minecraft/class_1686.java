package net.minecraft;

/** Stand-in for Minecraft's PotionEntity (intermediary class_1686): a thrown water potion that splashes where it lands. */
public class class_1686 extends class_1297 {
    public class_1686(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    @Override protected double gravity() { return 0.05; }

    /** Flies, and splashes once it hits a block. */
    @Override
    public void method_5773() {
        super.method_5773();
        // Only a block or water ends the flight here; unlike Minecraft's potion, it never splashes
        // on hitting an entity.
        if (!method_31481() && (field_5976 || field_5992 || method_5799())) {
            method_7500();
            discard();
        }
    }

    /** The water splash; the stand-in's water potion only wets (no entity here is hurt by water). */
    private void method_7500() {
    }
}
