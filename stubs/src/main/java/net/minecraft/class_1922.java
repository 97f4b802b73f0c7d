package net.minecraft;

import java.util.function.BiFunction;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's BlockView (intermediary class_1922): block lookups and the voxel raycast. */
public interface class_1922 {
    @Nullable class_2586 method_8321(class_2338 pos);

    class_2680 method_8320(class_2338 pos);

    /** Height of the view, in blocks. */
    int method_31605();

    /** Lowest y of the view. */
    int method_31607();

    default class_3610 method_8316(class_2338 pos) {
        return method_8320(pos).method_26227();
    }

    /**
     * Walks the blocks the segment from start to end passes, in order, asking the factory for a
     * hit at each; the first non-null answer wins, else the miss factory answers.
     */
    static <T, C> T method_17744(class_243 start, class_243 end, C context, BiFunction<C, class_2338, T> blockHit, Function<C, T> miss) {
        if (start.equals(end)) return miss.apply(context);
        // Nudged inwards as the game does, so a ray ending on a face does not enter the next block.
        double ex = class_3532.method_16436(-1.0E-7, end.field_1352, start.field_1352);
        double ey = class_3532.method_16436(-1.0E-7, end.field_1351, start.field_1351);
        double ez = class_3532.method_16436(-1.0E-7, end.field_1350, start.field_1350);
        double sx = class_3532.method_16436(-1.0E-7, start.field_1352, end.field_1352);
        double sy = class_3532.method_16436(-1.0E-7, start.field_1351, end.field_1351);
        double sz = class_3532.method_16436(-1.0E-7, start.field_1350, end.field_1350);
        int x = class_3532.method_15357(sx), y = class_3532.method_15357(sy), z = class_3532.method_15357(sz);
        class_2338.class_2339 pos = new class_2338.class_2339(x, y, z);
        T hit = blockHit.apply(context, pos);
        if (hit != null) return hit;
        double dx = ex - sx, dy = ey - sy, dz = ez - sz;
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
        double deltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double tX = deltaX * (stepX > 0 ? 1.0 - (sx - Math.floor(sx)) : sx - Math.floor(sx));
        double tY = deltaY * (stepY > 0 ? 1.0 - (sy - Math.floor(sy)) : sy - Math.floor(sy));
        double tZ = deltaZ * (stepZ > 0 ? 1.0 - (sz - Math.floor(sz)) : sz - Math.floor(sz));
        while (tX <= 1.0 || tY <= 1.0 || tZ <= 1.0) {
            if (tX < tY) {
                if (tX < tZ) { x += stepX; tX += deltaX; } else { z += stepZ; tZ += deltaZ; }
            } else if (tY < tZ) {
                y += stepY; tY += deltaY;
            } else {
                z += stepZ; tZ += deltaZ;
            }
            hit = blockHit.apply(context, pos.method_10103(x, y, z));
            if (hit != null) return hit;
        }
        return miss.apply(context);
    }

    /** The nearest hit of the segment on the shape's boxes placed at pos, or null. */
    @Nullable
    default class_3965 method_17745(class_243 start, class_243 end, class_2338 pos, class_265 shape, class_2680 state) {
        class_3965 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (class_238 box : shape.method_1090()) {
            class_238 placed = box.method_996(pos);
            var point = placed.method_992(start, end);
            if (point.isEmpty()) continue;
            double distance = point.get().method_1025(start);
            if (distance < bestDistance) {
                bestDistance = distance;
                // insideBlock is always false here; Minecraft's shape raycast reports a start
                // inside the shape as an inside hit.
                best = new class_3965(point.get(), side(placed, point.get()), pos.method_10062(), false);
            }
        }
        return best;
    }

    /** The face of the box the point lies on. */
    private static class_2350 side(class_238 box, class_243 p) {
        class_2350 side = class_2350.field_11036;
        double best = Double.MAX_VALUE;
        double[][] faces = {{box.field_1322, p.field_1351}, {box.field_1325, p.field_1351}, {box.field_1321, p.field_1350},
                {box.field_1324, p.field_1350}, {box.field_1323, p.field_1352}, {box.field_1320, p.field_1352}};
        class_2350[] sides = {class_2350.field_11033, class_2350.field_11036, class_2350.field_11043,
                class_2350.field_11035, class_2350.field_11039, class_2350.field_11034};
        // Unlike Minecraft, which takes the face the ray came in through, this takes the face
        // nearest the point; on an edge or corner the gaps tie and the earlier face in the list
        // wins.
        for (int i = 0; i < faces.length; i++) {
            double gap = Math.abs(faces[i][0] - faces[i][1]);
            if (gap < best) { best = gap; side = sides[i]; }
        }
        return side;
    }
}
