package net.minecraft;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for Minecraft's PersistentStateManager (intermediary class_26): saved data by id, read
 * from {@code data/<id>.dat} (gzipped NBT) the first time it is asked for, written when dirty.
 */
public class class_26 {
    private static final class_7225.class_7874 LOOKUP = new class_7225.class_7874() {};

    private final Path directory;
    private final Map<String, class_18> loaded = new HashMap<>();

    public class_26(Path directory) {
        this.directory = directory;
    }

    @SuppressWarnings("unchecked")
    public <T extends class_18> T method_17924(class_18.class_8645<T> type, String id) {
        class_18 state = loaded.get(id);
        if (state == null) {
            Path file = directory.resolve(id + ".dat");
            if (Files.exists(file)) {
                try (var in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
                    state = type.deserializer().apply(class_2487.read(in).getCompound("data"), LOOKUP);
                } catch (IOException e) {
                    // A read failure throws here, whereas Minecraft logs it and goes on with a new
                    // state.
                    throw new UncheckedIOException("Could not read saved data " + file, e);
                }
            } else {
                state = type.constructor().get();
            }
            loaded.put(id, state);
        }
        return (T) state;
    }

    /** Writes every dirty state to its file. */
    public void save() {
        for (var entry : loaded.entrySet()) {
            if (!entry.getValue().isDirty()) continue;
            class_2487 root = new class_2487();
            root.method_10566("data", entry.getValue().method_75(new class_2487(), LOOKUP));
            try {
                Files.createDirectories(directory);
                try (var out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(directory.resolve(entry.getKey() + ".dat"))))) {
                    root.write(out);
                }
            } catch (IOException e) {
                // A write failure throws, whereas Minecraft logs it and goes on.
                throw new UncheckedIOException(e);
            }
            entry.getValue().setDirty(false);
        }
    }
}
