package net.minecraft;

/** Stand-in for Minecraft's Perspective (intermediary class_5498): the camera's point of view. */
public enum class_5498 {
    /**
     * Minecraft also has two third-person values; this stub has only this one.
     */
    FIRST_PERSON;

    /** isFirstPerson */
    public boolean method_31034() {
        return this == FIRST_PERSON;
    }
}
