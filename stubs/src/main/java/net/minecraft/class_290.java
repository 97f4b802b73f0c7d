/*
 * Formats here hold only a name, no vertex elements.
 */
package net.minecraft;

/** Stand-in for Minecraft's VertexFormats (intermediary class_290): the vertex layouts in use. */
public final class class_290 {
    /** POSITION_TEXTURE_COLOR */
    public static final class_293 field_1575 = new class_293("position_texture_color");
    /** POSITION_COLOR_TEXTURE_LIGHT */
    public static final class_293 field_20888 = new class_293("position_color_texture_light");
    /** POSITION_COLOR_TEXTURE_OVERLAY_LIGHT_NORMAL: the entities' layout. */
    public static final class_293 field_1580 = new class_293("position_color_texture_overlay_light_normal");

    private class_290() {
    }
}
