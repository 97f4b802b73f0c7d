package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft's QuadrupedEntityModel (intermediary class_597): a head, a body and four legs. */
public class class_597<T extends class_1297> extends class_4592<T> {
    private final class_630 head, body, rightHindLeg, leftHindLeg, rightFrontLeg, leftFrontLeg;

    /** Takes the root's children head, body and the four legs; a child's head is drawn 4 pixels lower and nearer. */
    public class_597(class_630 root) {
        // Minecraft takes these child offsets and head scaling as constructor arguments for each
        // animal; this stub fixes them.
        super(false, 4.0F, 4.0F, 2.0F, 2.0F, 24.0F);
        head = root.getChild("head");
        body = root.getChild("body");
        rightHindLeg = root.getChild("right_hind_leg");
        leftHindLeg = root.getChild("left_hind_leg");
        rightFrontLeg = root.getChild("right_front_leg");
        leftFrontLeg = root.getChild("left_front_leg");
    }

    @Override
    protected Iterable<class_630> method_22946() {
        return List.of(head);
    }

    @Override
    protected Iterable<class_630> method_22948() {
        return List.of(body, rightHindLeg, leftHindLeg, rightFrontLeg, leftFrontLeg);
    }
}
