package net.minecraft;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's MutableText (intermediary class_5250): a text whose formatting can be added to. */
public class class_5250 implements class_2561 {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");

    @Nullable private final String literal;
    @Nullable private final String key;
    private final Object[] args;
    private final List<class_124> formatting = new ArrayList<>();

    class_5250(@Nullable String literal, @Nullable String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /** formatted: adds a formatting, returns this. */
    public class_5250 method_27692(class_124 format) {
        formatting.add(format);
        return this;
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(literal, key, args.clone());
        copy.formatting.addAll(formatting);
        return copy;
    }

    @Override
    public String getString() {
        // Only this text's own content is returned: this stub keeps no appended siblings, whereas
        // Minecraft's getString also adds each sibling's string.
        if (key == null) return literal;
        // Always the en_us files found on the class path, whereas Minecraft looks the key up in
        // the language the client has selected.
        String pattern = Lang.EN_US.getOrDefault(key, key);
        Matcher m = ARG.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String replacement;
            if (m.group(2).equals("%")) {
                replacement = "%";
            } else {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                replacement = index >= 0 && index < args.length ? text(args[index]) : m.group();
            }
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        return m.appendTail(out).toString();
    }

    private static String text(Object arg) {
        return arg instanceof class_2561 t ? t.getString() : String.valueOf(arg);
    }

    /** The en_us lang files of every namespace on the class path, loaded once on first use. */
    private static final class Lang {
        static final Map<String, String> EN_US = load();

        private static Map<String, String> load() {
            Map<String, String> lang = new HashMap<>();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = class_5250.class.getClassLoader();
            try {
                for (URL root : Collections.list(loader.getResources("assets"))) {
                    if (root.getProtocol().equals("file")) {
                        try (var namespaces = Files.list(Path.of(root.toURI()))) {
                            for (Path file : (Iterable<Path>) namespaces.map(ns -> ns.resolve("lang/en_us.json"))::iterator) {
                                if (Files.isRegularFile(file)) try (InputStream in = Files.newInputStream(file)) { read(in, lang); }
                            }
                        }
                    } else if (root.openConnection() instanceof JarURLConnection jar) {
                        var file = jar.getJarFile();
                        for (var entry : Collections.list(file.entries())) {
                            if (entry.getName().matches("assets/[^/]+/lang/en_us\\.json")) {
                                try (InputStream in = file.getInputStream(entry)) { read(in, lang); }
                            }
                        }
                    }
                }
            } catch (IOException | java.net.URISyntaxException e) {
                throw new IllegalStateException("Cannot load lang files", e);
            }
            return lang;
        }

        private static void read(InputStream in, Map<String, String> into) {
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                    .forEach(e -> into.put(e.getKey(), e.getValue().getAsString()));
        }
    }
}
