package net.minecraft;

import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's PersistentState (intermediary class_18): saved data written when dirty. */
public abstract class class_18 {
    private boolean dirty;

    public void method_80() { dirty = true; }

    public boolean isDirty() { return dirty; }

    public void setDirty(boolean dirty) { this.dirty = dirty; }

    public abstract class_2487 method_75(class_2487 tag, class_7225.class_7874 registries);

    /** Stand-in for PersistentState.Type (intermediary class_18$class_8645); the data-fix type may be null. */
    public record class_8645<T extends class_18>(Supplier<T> constructor,
                                                 BiFunction<class_2487, class_7225.class_7874, T> deserializer,
                                                 @Nullable class_4284 type) {}
}
