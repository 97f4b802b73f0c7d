package net.minecraft;

/** Stand-in for Minecraft's BlockHitResult (intermediary class_3965): a trace that hit, or missed, a block face. */
public class class_3965 extends class_239 {
    private final class_2350 side;
    private final class_2338 blockPos;
    private final boolean missed;

    /** A block hit at pos on the block's side. */
    public class_3965(class_243 pos, class_2350 side, class_2338 blockPos, boolean insideBlock) {
        this(false, pos, side, blockPos, insideBlock);
    }

    /**
     * insideBlock is dropped here; the real hit result keeps it.
     */
    private class_3965(boolean missed, class_243 pos, class_2350 side, class_2338 blockPos, boolean insideBlock) {
        super(pos);
        this.missed = missed;
        this.side = side;
        this.blockPos = blockPos;
    }

    /** createMissed: a MISS at pos. */
    public static class_3965 method_17778(class_243 pos, class_2350 side, class_2338 blockPos) {
        return new class_3965(true, pos, side, blockPos, false);
    }

    /** getBlockPos */
    public class_2338 method_17777() { return blockPos; }

    /** getSide */
    public class_2350 method_17780() { return side; }

    public class_240 method_17783() { return missed ? class_240.MISS : class_240.field_1332; }
}
