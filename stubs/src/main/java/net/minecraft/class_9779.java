package net.minecraft;

/** Stand-in for Minecraft's RenderTickCounter (intermediary class_9779): the partial tick of the frame being drawn. */
public class class_9779 {
    /**
     * Always 1, and ignoreFreeze is unused; Minecraft's varies per frame.
     */
    private float tickDelta = 1.0f;

    /** The fraction of a tick since the last one; frames here are drawn right after a tick, at 1. */
    public float method_60637(boolean ignoreFreeze) { return tickDelta; }
}
