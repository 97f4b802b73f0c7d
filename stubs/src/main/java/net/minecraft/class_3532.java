/*
 * sin and cos call Math directly; the real ones read a precomputed table, so results can differ
 * slightly.
 */
package net.minecraft;

/** Stand-in for Minecraft's MathHelper (intermediary class_3532). */
public final class class_3532 {
    private class_3532() {}

    /** sin */
    public static float method_15374(float value) { return (float) Math.sin(value); }

    /** cos */
    public static float method_15362(float value) { return (float) Math.cos(value); }

    /** sqrt */
    public static float method_15355(float value) { return (float) Math.sqrt(value); }

    /** floor */
    public static int method_15375(float value) { return (int) Math.floor(value); }

    /** floor */
    public static int method_15357(double value) { return (int) Math.floor(value); }

    /** ceil */
    public static int method_15386(float value) { return (int) Math.ceil(value); }

    /** clamp */
    public static int method_15340(int value, int min, int max) { return Math.min(Math.max(value, min), max); }

    /** clamp */
    public static float method_15363(float value, float min, float max) { return value < min ? min : Math.min(value, max); }

    /** clamp */
    public static double method_15350(double value, double min, double max) { return value < min ? min : Math.min(value, max); }

    /** lerp(delta, start, end) */
    public static float method_16439(float delta, float start, float end) { return start + delta * (end - start); }

    /** lerp(delta, start, end) */
    public static double method_16436(double delta, double start, double end) { return start + delta * (end - start); }

    /** square */
    public static float method_27285(float n) { return n * n; }

    /** square */
    public static double method_33723(double n) { return n * n; }
}
