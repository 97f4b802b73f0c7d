package net.minecraft;

/** Stand-in for Minecraft's HitResult (intermediary class_239): where a trace ended and what it hit. */
public abstract class class_239 {
    protected final class_243 pos;

    protected class_239(class_243 pos) {
        this.pos = pos;
    }

    /** getPos */
    public class_243 method_17784() { return pos; }

    /** Stand-in for HitResult.Type (intermediary class_240); the sources name BLOCK only, MISS keeps its Yarn name. */
    public enum class_240 {
        /**
         * Minecraft's HitResult.Type also has ENTITY, which this stub leaves out.
         */
        MISS,
        /** BLOCK */
        field_1332
    }
}
