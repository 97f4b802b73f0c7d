package net.minecraft;

/** Stand-in for Minecraft's VertexFormat (intermediary class_293): a named vertex layout. */
public class class_293 {
    private final String name;

    public class_293(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }

    /** Stand-in for VertexFormat.DrawMode (intermediary class_293$class_5596). */
    public enum class_5596 {
        /** TRIANGLES */
        field_27379,
        /** QUADS */
        field_27382
    }
}
