package net.minecraft;

/** Stand-in for Minecraft's EntityModelLayer (intermediary class_5601): names one model of an entity. */
public record class_5601(class_2960 id, String name) {
    @Override
    public String toString() {
        return id + "#" + name;
    }
}
