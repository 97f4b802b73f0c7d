package com.simibubi.create.content.kinetics.base;

import net.minecraft.class_1937;
import net.minecraft.class_2586;

/** Stand-in for Create's KineticBlockEntity: the turning part of a block, with its speed in revolutions per minute. */
public class KineticBlockEntity extends class_2586 {
    final class_1937 world;
    private float speed;

    public KineticBlockEntity(class_1937 world) {
        this.world = world;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float rpm) {
        speed = rpm;
    }
}
