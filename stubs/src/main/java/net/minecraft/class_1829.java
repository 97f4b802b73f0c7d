package net.minecraft;

/** Stand-in for Minecraft's SwordItem (intermediary class_1829). */
public class class_1829 extends class_1792 {
    public class_1829(class_2960 id) {
        super(id);
    }
}
