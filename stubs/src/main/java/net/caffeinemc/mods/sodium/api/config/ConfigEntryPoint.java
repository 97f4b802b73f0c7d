package net.caffeinemc.mods.sodium.api.config;

import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;

/** Stand-in for Sodium's ConfigEntryPoint: the entrypoint (sodium:config_api_user) through which a mod adds its options. */
public interface ConfigEntryPoint {
    void registerConfigLate(ConfigBuilder builder);
}
