package net.minecraft;

/** Stand-in for Minecraft's WorldRenderer (intermediary class_761): the light a block position gets. */
public class class_761 {
    private class_761() {}

    /**
     * Packed block and sky light (block in bits 4-7, sky in bits 20-23): no light sources here,
     * full sky light where the sky is open above, none under cover.
     */
    public static int method_23794(class_1920 world, class_2338 pos) {
        int sky = world instanceof class_1937 level
                && level.method_8624(class_2902.class_2903.field_13197, pos.method_10263(), pos.method_10260()) <= pos.method_10264() ? 15 : 0;
        return sky << 20;
    }
}
