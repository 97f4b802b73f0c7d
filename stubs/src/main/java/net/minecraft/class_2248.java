package net.minecraft;

/** Stand-in for Minecraft's Block (intermediary class_2248): an id, a shape kind and a default state. */
public class class_2248 {
    /** How the stand-in block behaves: its collision, outline, fluid and rendering. */
    public enum Kind { AIR, SOLID, CLEAR, PLANT, CLIMBER, WATER, LOG }

    private final class_2960 id;
    private final Kind kind;
    private final class_2680 defaultState;

    public class_2248(class_2960 id, Kind kind) {
        this.id = id;
        this.kind = kind;
        // Only logs get a property here (axis Y); in Minecraft, water, leaves, vines and grass
        // blocks carry properties too.
        this.defaultState = kind == Kind.LOG
                ? new class_2680(this, java.util.Map.of(class_2741.field_12496, class_2350.class_2351.field_11052))
                : new class_2680(this, java.util.Map.of());
    }

    public class_2680 method_9564() {
        return defaultState;
    }

    public class_2960 getId() { return id; }

    /** The block entity a block of this kind keeps beside its state; none for the plain blocks. */
    public class_2586 createBlockEntity(class_1937 world, class_2338 pos) { return null; }

    public Kind getKind() { return kind; }

    @Override public String toString() { return "Block{" + id + "}"; }
}
