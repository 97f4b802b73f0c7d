package net.minecraft;

/** Stand-in for Minecraft's BufferAllocator (intermediary class_9799): the memory a buffer builder writes into. */
public class class_9799 {
    /** The initial size in bytes. */
    final int size;

    /**
     * Allocates nothing; Minecraft's reserves native memory.
     */
    public class_9799(int size) {
        this.size = size;
    }
}
