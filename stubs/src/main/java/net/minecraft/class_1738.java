package net.minecraft;

/** Stand-in for Minecraft's ArmorItem (intermediary class_1738): an item worn in one slot. */
public class class_1738 extends class_1792 {
    private final class_1304 slot;

    public class_1738(class_2960 id, class_1304 slot) {
        super(id);
        this.slot = slot;
    }

    public class_1304 method_7685() { return slot; }
}
