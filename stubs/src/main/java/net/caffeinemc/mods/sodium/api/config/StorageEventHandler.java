package net.caffeinemc.mods.sodium.api.config;

/** Stand-in for Sodium's StorageEventHandler: run after an option's new value was stored, to save it. */
@FunctionalInterface
public interface StorageEventHandler {
    void afterSave();
}
