package net.minecraft;

/** Stand-in for Minecraft's Tessellator (intermediary class_289): the shared builder for immediate draws. */
public class class_289 {
    private static final class_289 INSTANCE = new class_289();
    private final class_9799 allocator = new class_9799(786432);

    /** getInstance */
    public static class_289 method_1348() {
        return INSTANCE;
    }

    /** begin: a new builder on the shared memory. */
    public class_287 method_60827(class_293.class_5596 drawMode, class_293 format) {
        return new class_287(allocator, drawMode, format);
    }
}
