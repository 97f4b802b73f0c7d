/*
 * Holds only a URL; the real resource also knows its pack.
 */
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Stand-in for Minecraft's Resource (intermediary class_3298): one file of a resource pack, here a class path URL. */
public class class_3298 {
    private final URL url;

    public class_3298(URL url) {
        this.url = url;
    }

    /** getInputStream */
    public InputStream method_14482() throws IOException {
        return url.openStream();
    }
}
