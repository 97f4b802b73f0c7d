package com.mojang.datafixers.util;

/** Stand-in for DataFixerUpper's Unit: the type with a single value. */
public enum Unit {
    INSTANCE
}
