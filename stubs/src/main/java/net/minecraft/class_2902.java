package net.minecraft;

/** Stand-in for Minecraft's Heightmap (intermediary class_2902). */
public final class class_2902 {
    private class_2902() {}

    /** Stand-in for Heightmap.Type (intermediary class_2902$class_2903). */
    public enum class_2903 {
        /** Stops at any block that blocks motion or holds a fluid. */
        field_13197,
        /** The same, but leaves let it through. */
        field_13203;

        public boolean blocks(class_2680 state) {
            if (state.method_26215()) return false;
            boolean blocking = state.method_26234(null, null) || !state.method_26227().method_15769();
            return blocking && (this == field_13197 || !state.method_26164(class_3481.LEAVES));
        }
    }
}
