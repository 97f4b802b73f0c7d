package net.minecraft;

/** Stand-in for Minecraft's Text (intermediary class_2561): a literal or translatable chat text. */
public interface class_2561 {
    /** literal */
    static class_5250 method_43470(String text) { return new class_5250(text, null, new Object[0]); }

    /** translatable */
    static class_5250 method_43471(String key) { return new class_5250(null, key, new Object[0]); }

    /** translatable with arguments for %s, %d and %n$s. */
    static class_5250 method_43469(String key, Object... args) { return new class_5250(null, key, args); }

    /** copy: an independent mutable copy. */
    class_5250 method_27661();

    /** The plain text: literal as is, translatable through the en_us lang files (the key when missing). */
    String getString();
}
