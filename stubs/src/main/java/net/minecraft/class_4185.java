package net.minecraft;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's ButtonWidget (intermediary class_4185): a widget that runs an action when pressed. */
public class class_4185 extends class_339 {
    private final class_4241 onPress;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress, @Nullable class_7919 tooltip) {
        super(x, y, width, height, message, tooltip);
        this.onPress = onPress;
    }

    /** builder */
    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    /** Host: presses the button, running its action. */
    public void onPress() {
        onPress.onPress(this);
    }

    /** Stand-in for ButtonWidget.PressAction (intermediary class_4241). */
    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** Stand-in for ButtonWidget.Builder (intermediary class_7840). */
    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        /**
         * These stay zero until dimensions is called; the real builder defaults to 150 by 20.
         */
        private int x, y, width, height;
        @Nullable private class_7919 tooltip;

        class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** dimensions */
        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** tooltip */
        public class_7840 method_46436(@Nullable class_7919 tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        /** build */
        public class_4185 method_46431() {
            return new class_4185(x, y, width, height, message, onPress, tooltip);
        }
    }
}
