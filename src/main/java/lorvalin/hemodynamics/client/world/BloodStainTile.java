package lorvalin.hemodynamics.client.world;

import lorvalin.hemodynamics.blood.BloodSurfaces;
import lorvalin.hemodynamics.compat.CreateCompat;

import java.util.List;

import net.minecraft.class_1058;
import net.minecraft.class_1922;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_638;
import net.minecraft.class_777;

/** One face or model quad carrying a stain's mask, with baked section-local corners. */
final class BloodStainTile {
    /** Distance the tile is lifted off the surface along the face normal. */
    private static final double SURFACE_OFFSET = 0.0015;
    /** How far an outer face's edges reach past the block where the surface turns. */
    private static final float EDGE_OVERHANG = 0.003F;
    private static final int CORNERS = 4;

    record Key(long block, int face, int level) {}

    final BloodClientStain stain;
    final class_2338 block;
    final class_2338 front;
    final class_2680 blockState;
    final class_2680 frontState;
    final BloodStainSection section;
    final float[] corners;
    final float[] uvs;
    /**
     * Holds 16×16 = 256 mask pixels.
     */
    final int[] pixels = new int[256];
    final BloodStainAtlas.Slot slot;
    boolean dirty;
    int light;

    private BloodStainTile(BloodClientStain stain, class_638 world, class_2338 block, class_2338 front,
            BloodStainSection section, BloodStainAtlas.Slot slot, float[] corners, float[] uvs) {
        var view = stain.space.blocks(world);
        this.stain = stain;
        this.block = block;
        this.front = front;
        // Block states and light are captured at construction. A later block change needs a new
        // tile.
        this.blockState = view.method_8320(block);
        this.frontState = view.method_8320(front);
        this.light = stain.space.light(world, front);
        this.section = section;
        this.slot = slot;
        this.corners = corners;
        this.uvs = uvs;
        // Construction registers the tile in its section and marks that section dirty.
        section.add(this);
    }

    /**
     * A tile on one face plane of a block at the given level (in sixteenths). The block
     * model's drawn rectangles on that face become quads at their own planes, falling
     * back to the full face; on the block's outer face, edges overhang where the
     * surface turns.
     */
    static BloodStainTile onFace(BloodClientStain stain, class_638 world, class_2338 block,
                                 class_2350 face, int level, BloodStainAtlas.Slot slot) {
        var view = stain.space.blocks(world);
        var state = view.method_8320(block);
        // The block's coordinate along the face axis. Level is in sixteenths, so an up face of
        // block y 64 at level 8 sits at 64.5, before the surface offset.
        int grid = switch (face.method_10166()) {
            case field_11048 -> block.method_10263();
            case field_11052 -> block.method_10264();
            case field_11051 -> block.method_10260();
        };
        double plane = BloodModelFaces.exactPlane(view, block, face, grid + level / 16.0)
            + face.method_10171().method_10181() * SURFACE_OFFSET;
        double axisU = face.method_10166() == class_2350.class_2351.field_11048
            ? block.method_10260() : block.method_10263();
        double axisV = face.method_10166() == class_2350.class_2351.field_11052
            ? block.method_10260() : -(block.method_10264() + 1.0);
        // A face on the block's boundary takes its light from the neighbouring block.
        var front = level == 16 ? block.method_10093(face)
            : level == 0 && face.method_10171() == class_2350.class_2352.field_11060
                ? block.method_10093(face) : block;
        // A rotating part bakes into its own rotating section so the mask turns with the block.
        var spin = stain.space.isWorld() ? CreateCompat.spinAxis(state) : null;
        var into = spin == null ? stain.space.section(block) : stain.space.spinner(block, spin);
        // The model lookup takes a block-local plane, with the surface offset and grid removed.
        // Each fragment is {plane, u0, u1, v0, v1}.
        float[][] fragments = BloodModelFaces.drawnFaces(state, face,
            plane - face.method_10171().method_10181() * SURFACE_OFFSET - grid);
        if (fragments.length == 0) fragments = new float[][] {{
            (float) (plane - face.method_10171().method_10181() * SURFACE_OFFSET
                - grid), 0.0F, 1.0F, 0.0F, 1.0F}};
        // Only the block's outer face overhangs its edges, and only where the surface turns.
        boolean rim = level == (face.method_10171() == class_2350.class_2352.field_11056 ? 16 : 0);
        var u = BloodSurfaces.tangentU(face);
        var v = BloodSurfaces.tangentV(face);
        // Seam extents default to the block's 0..1 span. The overhang applies only to rim faces,
        // on the side whose neighbour turns.
        float seamLow = rim && turns(view, block, face, u.method_22882()) ? -EDGE_OVERHANG : 0.0F;
        float seamHigh = rim && turns(view, block, face, u) ? 1.0F + EDGE_OVERHANG : 1.0F;
        float seamDown = rim && turns(view, block, face, v.method_22882()) ? -EDGE_OVERHANG : 0.0F;
        float seamUp = rim && turns(view, block, face, v) ? 1.0F + EDGE_OVERHANG : 1.0F;
        // Counting first sizes the arrays exactly. Both loops must skip the same empty or inverted
        // fragments, or the indices run out of bounds.
        int drawn = 0;
        for (float[] part : fragments) {
            if (part[1] < part[2] && part[3] < part[4]) drawn++;
        }
        var corners = new float[drawn * CORNERS * 3];
        var uvs = new float[drawn * CORNERS * 2];
        int quad = 0;
        for (float[] part : fragments) {
            if (part[1] >= part[2] || part[3] >= part[4]) continue;
            double coord = grid + part[0] + face.method_10171().method_10181() * SURFACE_OFFSET;
            // Only edges lying on the block border take the overhang; inner edges of partial
            // rectangles stay put. The UVs keep the fragment values, so the mask stretches over
            // the overhang, for example corner 1.003 against uv 1.0.
            float fu0 = part[1] <= 0.0F ? seamLow : part[1];
            float fu1 = part[2] >= 1.0F ? seamHigh : part[2];
            float fv0 = part[3] <= 0.0F ? seamDown : part[3];
            float fv1 = part[4] >= 1.0F ? seamUp : part[4];
            // Corner order must match cellUv below, corner for corner.
            float[][] cells = {{fu0, fv0}, {fu1, fv0}, {fu1, fv1}, {fu0, fv1}};
            float[][] cellUv = {{part[1], part[3]}, {part[2], part[3]}, {part[2], part[4]}, {part[1], part[4]}};
            for (int corner = 0; corner < CORNERS; corner++) {
                var point = BloodSurfaces.point(face, coord, axisU + cells[corner][0], axisV + cells[corner][1]);
                int vertex = (quad * CORNERS + corner) * 3;
                // Corners are stored relative to the section origin, so the floats hold values
                // around 0..16 rather than world-sized coordinates.
                corners[vertex] = (float) (point.field_1352 - into.originX);
                corners[vertex + 1] = (float) (point.field_1351 - into.originY);
                corners[vertex + 2] = (float) (point.field_1350 - into.originZ);
                uvs[(quad * CORNERS + corner) * 2] = cellUv[corner][0];
                uvs[(quad * CORNERS + corner) * 2 + 1] = cellUv[corner][1];
            }
            quad++;
        }
        return new BloodStainTile(stain, world, block, front, into, slot, corners, uvs);
    }

    /**
     * Whether the surface turns at the neighbour in the given direction: the neighbour
     * has no full face toward {@code face}, or the block in front of it is solid.
     */
    private static boolean turns(class_1922 world, class_2338 block,
                                 class_2350 face, class_243 direction) {
        // The neighbour is found by moving the block centre one step along the tangent and taking
        // the block containing that point.
        var side = class_2338.method_49638(class_243.method_24953(block)
            .method_1019(direction));
        var next = side.method_10093(face);
        return !world.method_8320(side).method_26206(world, side, face)
            || world.method_8320(next).method_26216(world, next);
    }

    /**
     * A tile baked from model quad geometry: block position and render offset translate
     * the corners into the section, the packed UVs normalise against the sprite.
     */
    static BloodStainTile onModel(BloodClientStain stain, class_638 world, class_2338 block,
                                  BloodStainAtlas.Slot slot, class_1058 sprite,
                                  List<class_777> quads, class_243 offset) {
        var into = stain.space.section(block);
        var corners = new float[quads.size() * CORNERS * 3];
        var uvs = new float[quads.size() * CORNERS * 2];
        float width = sprite.method_4577() - sprite.method_4594();
        float height = sprite.method_4575() - sprite.method_4593();
        for (int quad = 0; quad < quads.size(); quad++) {
            var data = quads.get(quad).method_3357();
            // Each quad must hold exactly four vertices. Per vertex, position is read at ints 0–2
            // and the texture coordinates at ints 4–5.
            int stride = data.length / CORNERS;
            for (int corner = 0; corner < CORNERS; corner++) {
                int vertex = quad * CORNERS + corner;
                int at = corner * stride;
                // Model positions are block-local; adding the render offset and block position,
                // then subtracting the section origin, makes them section-local.
                corners[vertex * 3] = (float) (Float.intBitsToFloat(data[at]) + offset.field_1352
                    + block.method_10263() - into.originX);
                corners[vertex * 3 + 1] = (float) (Float.intBitsToFloat(data[at + 1]) + offset.field_1351
                    + block.method_10264() - into.originY);
                corners[vertex * 3 + 2] = (float) (Float.intBitsToFloat(data[at + 2]) + offset.field_1350
                    + block.method_10260() - into.originZ);
                uvs[vertex * 2] = (Float.intBitsToFloat(data[at + 4]) - sprite.method_4594()) / width;
                uvs[vertex * 2 + 1] = (Float.intBitsToFloat(data[at + 5]) - sprite.method_4593()) / height;
            }
        }
        // Model tiles light from the block itself and always bake into the plain section, never a
        // spinner.
        return new BloodStainTile(stain, world, block, block, into, slot, corners, uvs);
    }
}
