package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for Minecraft's DefaultedRegistry (intermediary class_7922): values by id, with raw ids in order of registration. */
public final class class_7922<T> {
    private final List<T> byRawId = new ArrayList<>();
    private final Map<class_2960, T> byId = new LinkedHashMap<>();

    <V extends T> V register(class_2960 id, V value) {
        byRawId.add(value);
        byId.put(id, value);
        return value;
    }

    /** The raw id, 0 (the default entry) for an unknown value. */
    public int method_10206(T value) {
        int index = byRawId.indexOf(value);
        return Math.max(index, 0);
    }

    /**
     * An unknown id gives null here, unlike Minecraft's defaulted registry, which gives the
     * default entry.
     */
    public T get(class_2960 id) { return byId.get(id); }
}
