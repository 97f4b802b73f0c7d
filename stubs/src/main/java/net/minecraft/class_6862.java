package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Minecraft's TagKey (intermediary class_6862). Its entries are read, as the game
 * does, from every {@code data/<namespace>/tags/<registry>/<path>.json} on the class path
 * ({@code "#ns:tag"} entries pull in another tag; {@code "replace": true} drops earlier files).
 */
public record class_6862<T>(class_5321<?> registry, class_2960 id) {
    private static final Map<class_6862<?>, Set<class_2960>> ENTRIES = new ConcurrentHashMap<>();

    public static <T> class_6862<T> method_40092(class_5321<?> registry, class_2960 id) {
        return new class_6862<>(registry, id);
    }

    /** Whether the value with this id is in the tag. */
    public boolean contains(class_2960 value) {
        return entries().contains(value);
    }

    public Set<class_2960> entries() {
        Set<class_2960> cached = ENTRIES.get(this);
        if (cached != null) return cached;
        Set<class_2960> result = new HashSet<>();
        ENTRIES.put(this, Collections.emptySet()); // a tag that includes itself stops here
        String[] name = id.toString().split(":", 2);
        String file = "data/" + name[0] + "/tags/" + registry.getValue().toString().split(":", 2)[1] + "/" + name[1] + ".json";
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> urls = loader.getResources(file);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    var json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) result.clear();
                    for (JsonElement value : json.getAsJsonArray("values")) {
                        // The optional flag of an object entry is ignored and ids are never
                        // checked against a registry, unlike Minecraft, where a missing required
                        // entry stops the tag from loading and a missing optional one is skipped.
                        String entry = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                        if (entry.startsWith("#")) {
                            result.addAll(new class_6862<>(registry, class_2960.method_12829(entry.substring(1))).entries());
                        } else {
                            result.add(class_2960.method_12829(entry));
                        }
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        Set<class_2960> frozen = Set.copyOf(result);
        ENTRIES.put(this, frozen);
        return frozen;
    }
}
