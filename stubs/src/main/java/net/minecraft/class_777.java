package net.minecraft;

/**
 * Stand-in for Minecraft's BakedQuad (intermediary class_777): four vertices of eight ints each
 * (x, y, z as float bits, color, u, v as float bits, light, normal), the face and the sprite.
 */
public class class_777 {
    private final int[] vertexData;
    private final class_2350 face;
    private final class_1058 sprite;

    /**
     * There is no tint index or shade flag, unlike Minecraft's quads.
     */
    public class_777(int[] vertexData, class_2350 face, class_1058 sprite) {
        this.vertexData = vertexData;
        this.face = face;
        this.sprite = sprite;
    }

    /** getVertexData */
    public int[] method_3357() { return vertexData; }

    /** getFace */
    public class_2350 method_3358() { return face; }

    /** getSprite */
    public class_1058 method_35788() { return sprite; }
}
