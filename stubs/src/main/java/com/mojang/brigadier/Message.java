package com.mojang.brigadier;

/** Stand-in for Brigadier's Message: text a command error or feedback carries. */
public interface Message {
    String getString();
}
