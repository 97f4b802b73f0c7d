package net.minecraft;

import java.net.URL;
import java.util.Optional;

/** Stand-in for Minecraft's ResourceManager (intermediary class_3300): finds assets/&lt;namespace&gt;/&lt;path&gt; on the class path. */
public class class_3300 {
    /** getResource (declared on ResourceFactory): the resource, or empty when no such file exists. */
    public Optional<class_3298> method_14486(class_2960 id) {
        // Searches the class path, not the loaded resource packs the real manager reads.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = class_3300.class.getClassLoader();
        URL url = loader.getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        return Optional.ofNullable(url).map(class_3298::new);
    }
}
