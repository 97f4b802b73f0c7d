package com.simibubi.create.content.kinetics.simpleRelays;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2960;

/** Stand-in for Create's AbstractSimpleShaftBlock: a shaft, a block along an axis whose block entity turns. */
public class AbstractSimpleShaftBlock extends class_2248 {
    public AbstractSimpleShaftBlock(class_2960 id) {
        super(id, Kind.LOG);
    }

    @Override
    public class_2586 createBlockEntity(class_1937 world, class_2338 pos) {
        return new KineticBlockEntity(world);
    }
}
