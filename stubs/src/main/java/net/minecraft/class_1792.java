package net.minecraft;

/** Stand-in for Minecraft's Item (intermediary class_1792): an id. */
public class class_1792 {
    private final class_2960 id;

    public class_1792(class_2960 id) {
        this.id = id;
    }

    public class_2960 getId() { return id; }

    @Override public String toString() { return id.toString(); }
}
