package net.minecraft;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's Identifier (intermediary class_2960): a namespace:path name. */
public final class class_2960 {
    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** of: throws IllegalArgumentException when either part has characters outside [a-z0-9_.-] (path also '/'). */
    public static class_2960 method_60655(String namespace, String path) {
        class_2960 id = make(namespace, path);
        // Minecraft throws InvalidIdentifierException here, not IllegalArgumentException.
        if (id == null) throw new IllegalArgumentException("Non [a-z0-9/._-] character in identifier: " + namespace + ":" + path);
        return id;
    }

    /** tryParse: "namespace:path", or "path" in the minecraft namespace; null when invalid. */
    @Nullable
    public static class_2960 method_12829(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? make("minecraft", id) : make(id.substring(0, colon), id.substring(colon + 1));
    }

    @Nullable
    private static class_2960 make(String namespace, String path) {
        // Both parts must be non-empty here; Minecraft accepts an empty path, and its tryParse
        // reads an empty namespace as minecraft.
        return namespace.matches("[a-z0-9_.-]+") && path.matches("[a-z0-9_./-]+") ? new class_2960(namespace, path) : null;
    }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override
    public String toString() { return namespace + ":" + path; }
}
