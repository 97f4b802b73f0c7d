package net.minecraft;

/** Stand-in for Minecraft's Biome (intermediary class_1959): a biome with one kind of precipitation. */
public final class class_1959 {
    private final class_1963 precipitation;

    public class_1959(class_1963 precipitation) {
        this.precipitation = precipitation;
    }

    /**
     * Ignores pos; Minecraft's gives snow where the position is cold.
     */
    public class_1963 method_48162(class_2338 pos) { return precipitation; }

    /** Stand-in for Biome.Precipitation (intermediary class_1959$class_1963). */
    public enum class_1963 {
        /** Rain. */
        field_9382
    }
}
