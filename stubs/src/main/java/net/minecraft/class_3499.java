package net.minecraft;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's StructureTemplate (intermediary class_3499): only its block info record. */
public class class_3499 {
    /** Stand-in for StructureTemplate.StructureBlockInfo (intermediary class_3499$class_3501): a block's position, state and data. */
    public record class_3501(class_2338 pos, class_2680 comp_1342, @Nullable class_2487 nbt) {}
}
