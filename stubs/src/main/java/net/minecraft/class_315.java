package net.minecraft;

/** Stand-in for Minecraft's GameOptions (intermediary class_315): the client's settings the mod reads. */
public class class_315 {
    /**
     * Never changes here.
     */
    private class_5498 perspective = class_5498.FIRST_PERSON;

    /** getPerspective */
    public class_5498 method_31044() {
        return perspective;
    }
}
