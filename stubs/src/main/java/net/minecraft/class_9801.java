package net.minecraft;

/** Stand-in for Minecraft's BuiltBuffer (intermediary class_9801): the vertices a buffer builder ended with. */
public class class_9801 {
    private final int vertexCount;

    /**
     * Holds only a count; Minecraft's holds the vertex data.
     */
    public class_9801(int vertexCount) {
        this.vertexCount = vertexCount;
    }

    public int vertexCount() { return vertexCount; }
}
