package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's BakedModel (intermediary class_1087): quads by the side they are culled with. */
public class class_1087 {
    private final List<class_777> quads;
    private final List<class_2350> cullFaces;

    /** Quads and, at the same index, the side each is culled with (null for none). */
    public class_1087(List<class_777> quads, List<class_2350> cullFaces) {
        this.quads = quads;
        this.cullFaces = cullFaces;
    }

    /** getQuads: those culled with the side, or with no side for null. */
    public List<class_777> method_4707(@Nullable class_2680 state, @Nullable class_2350 face, class_5819 random) {
        List<class_777> out = new ArrayList<>();
        for (int index = 0; index < quads.size(); index++) {
            if (cullFaces.get(index) == face) out.add(quads.get(index));
        }
        return out;
    }
}
