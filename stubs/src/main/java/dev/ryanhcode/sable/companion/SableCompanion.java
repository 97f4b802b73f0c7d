package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3532;
import net.minecraft.class_638;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for Sable's companion API: the sub-levels, each a few blocks kept in a plot of the
 * world's plot grid (the chunks from x {@value #PLOT_GRID} on; sub-level n has chunk
 * {@code (PLOT_GRID + n, 0)}, its blocks high above that chunk's ground) and shown elsewhere in the
 * world by a pose.
 */
public final class SableCompanion {
    public static final SableCompanion INSTANCE = new SableCompanion();
    public static final int PLOT_GRID = 4096;
    /** The plot's y for the block a sub-level was made around. */
    private static final int PLOT_Y = 256;

    private final List<SubLevel> subLevels = new ArrayList<>();

    private SableCompanion() {}

    public List<SubLevelAccess> getAllIntersecting(class_1937 world, BoundingBox3dc box) {
        List<SubLevelAccess> found = new ArrayList<>();
        for (SubLevel subLevel : subLevels) {
            if (subLevel.in(world) && subLevel.boundingBox().intersects(box)) found.add(subLevel);
        }
        return found;
    }

    @Nullable
    public SubLevelAccess getContaining(class_1937 world, int chunkX, int chunkZ) {
        SubLevel subLevel = getContainingClient(chunkX, chunkZ);
        return subLevel != null && subLevel.in(world) ? subLevel : null;
    }

    public boolean isInPlotGrid(class_1937 world, int chunkX, int chunkZ) {
        return chunkX >= PLOT_GRID;
    }

    /** A plot position shown in the world by its sub-level's pose; any other position as it is. */
    public class_243 projectOutOfSubLevel(class_1937 world, class_243 position) {
        SubLevelAccess subLevel = getContaining(world, class_3532.method_15357(position.field_1352) >> 4, class_3532.method_15357(position.field_1350) >> 4);
        return subLevel == null ? position : subLevel.logicalPose().transformPosition(position);
    }

    /** The sub-level whose plot holds the chunk (the client's world is the integrated server's). */
    @Nullable
    public SubLevel getContainingClient(int chunkX, int chunkZ) {
        int index = chunkX - PLOT_GRID;
        return chunkZ == 0 && index >= 0 && index < subLevels.size() ? subLevels.get(index) : null;
    }

    /** Makes a sub-level of the blocks within one block of the centre: moved into a new plot, shown where they stood. */
    public SubLevel assemble(class_1937 world, class_2338 centre) {
        int plotX = (PLOT_GRID + subLevels.size()) * 16 + 8;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    class_2338 from = new class_2338(centre.method_10263() + dx, centre.method_10264() + dy, centre.method_10260() + dz);
                    class_2680 state = world.method_8320(from);
                    if (state.method_26215()) continue;
                    world.setBlockState(new class_2338(plotX + dx, PLOT_Y + dy, 8 + dz), state);
                    world.setBlockState(from, class_2246.field_10124.method_9564());
                }
            }
        }
        SubLevel subLevel = new SubLevel(subLevels.size(), world, new BoundingBox3d(plotX - 1, PLOT_Y - 1, 7, plotX + 2, PLOT_Y + 2, 10),
                new Pose3dc(class_243.method_24953(centre), new class_243(plotX + 0.5, PLOT_Y + 0.5, 8.5), 0));
        subLevels.add(subLevel);
        return subLevel;
    }

    /** The sub-level made n-th, or null. */
    @Nullable
    public SubLevel get(int index) {
        return index >= 0 && index < subLevels.size() ? subLevels.get(index) : null;
    }

    /** A sub-level: its index, world, plot's box (the cube its blocks came from), and the pose that shows them. */
    public static final class SubLevel implements ClientSubLevelAccess {
        public final int index;
        private final class_1937 world;
        private final BoundingBox3d plot;
        private Pose3dc pose;

        SubLevel(int index, class_1937 world, BoundingBox3d plot, Pose3dc pose) {
            this.index = index;
            this.world = world;
            this.plot = plot;
            this.pose = pose;
        }

        boolean in(class_1937 other) {
            return other == world || other instanceof class_638 client && client.getServerWorld() == world;
        }

        @Override public Pose3dc logicalPose() { return pose; }

        @Override public Pose3dc renderPose(float partialTick) { return pose; }

        /** The box around the plot box's corners as shown in the world. */
        @Override
        public BoundingBox3d boundingBox() {
            double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE}, max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            for (int corner = 0; corner < 8; corner++) {
                class_243 at = pose.transformPosition(new class_243((corner & 1) == 0 ? plot.minX() : plot.maxX(),
                        (corner & 2) == 0 ? plot.minY() : plot.maxY(), (corner & 4) == 0 ? plot.minZ() : plot.maxZ()));
                double[] xyz = {at.field_1352, at.field_1351, at.field_1350};
                for (int axis = 0; axis < 3; axis++) {
                    min[axis] = Math.min(min[axis], xyz[axis]);
                    max[axis] = Math.max(max[axis], xyz[axis]);
                }
            }
            return new BoundingBox3d(min[0], min[1], min[2], max[0], max[1], max[2]);
        }

        public void moveBy(double dx, double dy, double dz) {
            pose = new Pose3dc(pose.position().method_1031(dx, dy, dz), pose.rotationPoint(), pose.yaw());
        }

        public void turnBy(double degrees) {
            pose = new Pose3dc(pose.position(), pose.rotationPoint(), pose.yaw() + degrees);
        }
    }
}
