package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's PlayerEntityModel (intermediary class_591): a biped with sleeves. */
public class class_591<T extends class_1309> extends class_572<T> {
    /** leftSleeve */
    public final class_630 field_3484;
    /** rightSleeve */
    public final class_630 field_3486;

    /** Also takes the root's children left_sleeve and right_sleeve. */
    public class_591(class_630 root) {
        super(root);
        field_3484 = root.getChild("left_sleeve");
        field_3486 = root.getChild("right_sleeve");
    }

    @Override
    protected Iterable<class_630> method_22948() {
        List<class_630> parts = new ArrayList<>();
        super.method_22948().forEach(parts::add);
        // Minecraft's player model also lists the jacket and both pants layers here.
        parts.add(field_3484);
        parts.add(field_3486);
        return parts;
    }
}
