package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import standin.client.Frame;

/** Stand-in for Minecraft's TextureManager (intermediary class_1060): textures by id. */
public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    /** registerTexture: the frame record lists it too. */
    public void method_4616(class_2960 id, class_1044 texture) {
        // A texture already under the id is replaced without being closed, unlike Minecraft.
        textures.put(id, texture);
        Frame.texture(id, texture);
    }
}
