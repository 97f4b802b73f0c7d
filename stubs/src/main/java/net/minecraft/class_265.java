package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft's VoxelShape (intermediary class_265): a block-local shape kept as a list of boxes. */
public class class_265 {
    private final List<class_238> boxes;

    public class_265(List<class_238> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /** getBoundingBoxes: the boxes, in block-local coordinates. */
    public List<class_238> method_1090() { return boxes; }

    /** isEmpty */
    public boolean method_1110() { return boxes.isEmpty(); }
}
