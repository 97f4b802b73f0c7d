/*
 * Wraps a few client rendering steps behind static helpers: begin takes a builder from a shared
 * instance, draw builds it and submits the result only when one was produced, and tickDelta reads
 * the frame's partial tick from the client with true passed. Mesh owns its own allocator and pairs
 * begin with upload.
 */
package lorvalin.hemodynamics.client.compat;

import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_291;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_4588;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

public final class ClientCompat {
    private ClientCompat() {
    }

    public static class_287 begin(class_293.class_5596 mode, class_293 format) {
        return class_289.method_1348().method_60827(mode, format);
    }

    public static void draw(class_287 buffer) {
        class_9801 built = buffer.method_60794();
        // A null build result means nothing was produced, so nothing is submitted.
        if (built != null) {
            class_286.method_43433(built);
        }
    }

    public static void endVertex(class_4588 vertices) {
    }

    public static void renderBackground(class_437 screen, class_332 context, int mouseX, int mouseY, float delta) {
    }

    public static float tickDelta() {
        return class_310.method_1551().method_60646().method_60637(true);
    }

    public static final class Mesh {
        private final class_9799 allocator;
        private class_287 builder;

        /**
         * The one allocator is reused by every builder that begin creates.
         */
        public Mesh(int bytes) {
            allocator = new class_9799(bytes);
        }

        public class_4588 begin(class_293.class_5596 mode, class_293 format) {
            builder = new class_287(allocator, mode, format);
            return builder;
        }

        public boolean upload(class_291 target) {
            class_9801 built = builder.method_60794();
            // Upload needs a fresh begin before it runs again, because it reads the builder field.
            builder = null;
            if (built == null) {
                return false;
            }
            // The target is bound, filled, then unbound; true is returned only when data was
            // uploaded.
            target.method_1353();
            target.method_1352(built);
            class_291.method_1354();
            return true;
        }
    }
}
