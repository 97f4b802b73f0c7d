package net.minecraft;

/** Stand-in for Minecraft's ModelTransformationMode (intermediary class_811): how an item is being shown. */
public enum class_811 {
    /**
     * Only the hand modes exist, unlike Minecraft's enum.
     */
    THIRD_PERSON_LEFT_HAND,
    THIRD_PERSON_RIGHT_HAND,
    FIRST_PERSON_LEFT_HAND,
    FIRST_PERSON_RIGHT_HAND
}
