package net.minecraft;

/** Stand-in for Minecraft's ItemStack (intermediary class_1799): an item and a count. */
public final class class_1799 {
    /** The empty stack. */
    public static final class_1799 field_8037 = new class_1799(class_7923.AIR, 0);

    private final class_1792 item;
    /**
     * Fixed here; Minecraft's stack count can be changed in place.
     */
    private final int count;

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public class_1792 method_7909() { return method_7960() ? class_7923.AIR : item; }

    public boolean method_7960() { return item == class_7923.AIR || count <= 0; }

    public boolean method_31573(class_6862<class_1792> tag) { return tag.contains(method_7909().getId()); }

    @Override public String toString() { return count + " " + item; }
}
