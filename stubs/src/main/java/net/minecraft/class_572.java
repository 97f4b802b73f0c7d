package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft's BipedEntityModel (intermediary class_572): head, hat, body, arms and legs. */
public class class_572<T extends class_1309> extends class_4592<T> {
    /** head */
    public final class_630 field_3398;
    /** hat */
    public final class_630 field_3394;
    /** body */
    public final class_630 field_3391;
    /** rightArm */
    public final class_630 field_3401;
    /** leftArm */
    public final class_630 field_27433;
    /** rightLeg */
    public final class_630 field_3392;
    /** leftLeg */
    public final class_630 field_3397;

    /** Takes the root's children head, hat, body, right_arm, left_arm, right_leg and left_leg. */
    public class_572(class_630 root) {
        // A child's head is drawn at three quarters size, 16 pixels lower; its body at half size, 24 lower.
        super(true, 16.0F, 0.0F, 2.0F, 2.0F, 24.0F);
        field_3398 = root.getChild("head");
        field_3394 = root.getChild("hat");
        field_3391 = root.getChild("body");
        field_3401 = root.getChild("right_arm");
        field_27433 = root.getChild("left_arm");
        field_3392 = root.getChild("right_leg");
        field_3397 = root.getChild("left_leg");
    }

    /** copyBipedStateTo: the other model takes this one's form and part poses. */
    public void method_2818(class_572<T> model) {
        // Minecraft also copies arm poses, sneaking, riding and hand swing progress; this stub
        // copies only the child flag and part poses.
        model.field_3448 = field_3448;
        class_630[] from = parts(), to = model.parts();
        for (int i = 0; i < from.length; i++) to[i].method_32085(from[i].method_32084());
    }

    /** setVisible: shows or hides every part. */
    public void method_2805(boolean visible) {
        for (class_630 part : parts()) part.field_3665 = visible;
    }

    private class_630[] parts() {
        return new class_630[] {field_3398, field_3394, field_3391, field_3401, field_27433, field_3392, field_3397};
    }

    @Override
    protected Iterable<class_630> method_22946() {
        return List.of(field_3398);
    }

    @Override
    protected Iterable<class_630> method_22948() {
        return List.of(field_3391, field_3401, field_27433, field_3392, field_3397, field_3394);
    }
}
