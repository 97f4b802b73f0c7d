package standin.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/**
 * The stand-in renderer's record: the vertices drawn in the current frame per render layer name,
 * and the dynamic textures registered with the texture manager.
 */
public final class Frame {
    /** Where vertices drawn outside any render layer are counted. */
    public static final String NO_LAYER = "(no layer)";
    private static final Map<String, Integer> VERTICES = new TreeMap<>();
    private static final Map<class_2960, class_1044> TEXTURES = new LinkedHashMap<>();
    @Nullable private static String layer;

    private Frame() {
    }

    /** Starts a new frame: clears the vertex counts. */
    public static synchronized void begin() {
        VERTICES.clear();
    }

    /** Layer name to vertices drawn in it this frame. */
    public static synchronized Map<String, Integer> vertices() {
        return new TreeMap<>(VERTICES);
    }

    /** Texture id to "WxH, N uploads". */
    public static synchronized Map<String, String> textures() {
        Map<String, String> out = new LinkedHashMap<>();
        TEXTURES.forEach((id, texture) -> out.put(id.toString(), (texture instanceof class_1043 image
                ? image.method_4525().getWidth() + "x" + image.method_4525().getHeight() : "?x?")
                + ", " + texture.uploads() + " uploads"));
        return out;
    }

    /** Both records as readable lines. */
    public static String report() {
        StringBuilder out = new StringBuilder("vertices per render layer:\n");
        vertices().forEach((name, count) -> out.append("  ").append(name).append(": ").append(count).append('\n'));
        out.append("textures:\n");
        textures().forEach((id, text) -> out.append("  ").append(id).append(": ").append(text).append('\n'));
        return out.toString();
    }

    /** The render layer now drawing (its start), or null at its end. */
    public static synchronized void layer(@Nullable String name) {
        layer = name;
    }

    /** Vertices drawn now, counted for the layer drawing. */
    public static synchronized void drawn(int vertices) {
        VERTICES.merge(layer == null ? NO_LAYER : layer, vertices, Integer::sum);
    }

    /** A texture registered with the texture manager. */
    public static synchronized void texture(class_2960 id, class_1044 texture) {
        TEXTURES.put(id, texture);
    }
}
