package com.mojang.brigadier;

/** Stand-in for Brigadier's ImmutableStringReader: a read-only view of a string and a cursor. */
public interface ImmutableStringReader {
    String getString();

    int getCursor();
}
