package com.simibubi.create.content.kinetics.base;

import net.minecraft.class_2338;
import net.minecraft.class_2350;

/** Stand-in for Create's KineticBlockEntityRenderer: the angle a turning block is drawn at. */
public class KineticBlockEntityRenderer {
    private KineticBlockEntityRenderer() {}

    /** In radians: one revolution per minute turns 0.3 degrees a tick (360 in 1200 ticks), over the world's time. */
    public static float getAngleForBe(KineticBlockEntity entity, class_2338 pos, class_2350.class_2351 axis) {
        // Pos and axis are ignored here; Create adds a per-position offset.
        return (float) Math.toRadians(entity.world.method_8510() * entity.getSpeed() * 0.3 % 360);
    }
}
