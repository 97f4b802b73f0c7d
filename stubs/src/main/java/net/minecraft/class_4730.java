package net.minecraft;

/** Stand-in for Minecraft's SpriteIdentifier (intermediary class_4730): a texture id in an atlas. */
public class class_4730 {
    private final class_2960 atlas;
    private final class_2960 texture;

    public class_4730(class_2960 atlas, class_2960 texture) {
        this.atlas = atlas;
        this.texture = texture;
    }

    /** getSprite */
    public class_1058 method_24148() {
        return class_1058.of(atlas, texture);
    }
}
