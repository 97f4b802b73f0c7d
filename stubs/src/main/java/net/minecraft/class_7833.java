package net.minecraft;

import org.joml.Quaternionf;

/** Stand-in for Minecraft's RotationAxis (intermediary class_7833): a rotation about a fixed axis. */
@FunctionalInterface
public interface class_7833 {
    /** POSITIVE_X */
    class_7833 field_40714 = radians -> new Quaternionf().rotationX(radians);
    /** POSITIVE_Y */
    class_7833 field_40716 = radians -> new Quaternionf().rotationY(radians);
    /** POSITIVE_Z */
    class_7833 field_40718 = radians -> new Quaternionf().rotationZ(radians);

    /** The rotation by the angle, in radians. */
    Quaternionf rotation(float radians);
}
