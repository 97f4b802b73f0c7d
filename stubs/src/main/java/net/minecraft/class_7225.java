package net.minecraft;

/** Stand-in for Minecraft's RegistryWrapper (intermediary class_7225). */
public interface class_7225 {
    /** Stand-in for RegistryWrapper.WrapperLookup (intermediary class_7225$class_7874): nothing is looked up here. */
    interface class_7874 {
    }
}
