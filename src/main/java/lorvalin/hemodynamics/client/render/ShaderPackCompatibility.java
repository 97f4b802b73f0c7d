/*
 * Detects through reflection whether a shader mod with either listed mod id is loaded and whether
 * it has a shader pack active, and tags render layers as decals for its batched entity renderer.
 * Both lookups run once at class initialisation, so the loaded flag and the resolved API method
 * stay fixed afterwards. Any reflective failure falls back to false, or to returning the layer
 * untouched.
 */
package lorvalin.hemodynamics.client.render;

import dev.architectury.platform.Platform;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import net.minecraft.class_1921;

public final class ShaderPackCompatibility {
    private static final boolean IRIS_LOADED = Platform.isModLoaded("iris") || Platform.isModLoaded("oculus");
    /**
     * Static initialisers run in textual order, so this must stay below IRIS_LOADED, which
     * findShaderPackState reads.
     */
    private static final BooleanSupplier SHADER_PACK_IN_USE = findShaderPackState();

    private ShaderPackCompatibility() {
    }

    public static boolean isShaderPackInUse() {
        return SHADER_PACK_IN_USE.getAsBoolean();
    }

    /** Marks the layer as a decal for Iris' batched entity rendering, when that is present. */
    public static class_1921 drawnLikeGlint(class_1921 layer) {
        if (!IRIS_LOADED) return layer;
        // The newer package prefix is tried first, then the older one; the first prefix whose
        // classes and setter resolve ends the loop.
        for (String base : new String[]{"net.irisshaders.batchedentityrendering", "net.coderbot.batchedentityrendering"}) {
            try {
                Class<?> type = Class.forName(base + ".impl.TransparencyType");
                Class.forName(base + ".impl.BlendingStateHolder")
                        .getMethod("setTransparencyType", type).invoke(layer, Enum.valueOf((Class<Enum>) type, "DECAL"));
                return layer;
            } catch (ReflectiveOperationException | LinkageError | ClassCastException ignored) {
            }
        }
        return layer;
    }

    private static BooleanSupplier findShaderPackState() {
        if (!IRIS_LOADED) return () -> false;
        try {
            Class<?> irisApi = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            // getInstance is static, so invoke gets a null target; the instance and Method are
            // captured so each later query is one reflective call.
            Object instance = irisApi.getMethod("getInstance").invoke(null);
            var method = irisApi.getMethod("isShaderPackInUse");
            return () -> invokeBoolean(instance, method);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return () -> false;
        }
    }

    private static boolean invokeBoolean(Object target, Method method) {
        try {
            // Boolean.TRUE.equals turns a null or non-Boolean result into false instead of failing
            // on unboxing.
            return Boolean.TRUE.equals(method.invoke(target));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }
}
