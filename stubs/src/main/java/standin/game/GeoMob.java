/*
 * Builds a mob's GeckoLib model by hand: a body bone holding three boxes, and a head bone above it
 * that pivots at the neck. Each box is measured in pixels, divided by 16, and every face maps
 * corner 0 to 3 onto the full 0 to 1 texture range.
 */
package standin.game;

import java.util.List;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2350;
import net.minecraft.class_2960;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/** A mob as a mod that draws it with GeckoLib would add it: its type {@code standin:geo_mob}, its model and texture. */
public class GeoMob extends class_1309 implements GeoAnimatable {
    public static final class_2960 TEXTURE = class_2960.method_60655("standin", "textures/entity/geo_mob.png");

    public GeoMob(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    /** Its baked model: a body bone with a trunk and arms, a head bone on top turned about the neck. */
    public static BakedGeoModel model() {
        GeoBone body = new GeoBone(null, "body", null);
        body.getCubes().addAll(List.of(cube(-4, 0, -2, 8, 22, 4), cube(-7, 8, -2, 3, 12, 4), cube(4, 8, -2, 3, 12, 4)));
        GeoBone head = new GeoBone(body, "head", null);
        head.setPivot(0, 22, 0);
        head.getCubes().add(cube(-4, 22, -4, 8, 7, 8));
        body.saveInitialSnapshot();
        head.saveInitialSnapshot();
        return new BakedGeoModel(List.of(body));
    }

    /** A box from x, y, z of the given size, in pixels, each face mapped to the whole texture. */
    private static GeoCube cube(float x, float y, float z, float width, float height, float depth) {
        float[] min = {x / 16, y / 16, z / 16}, max = {(x + width) / 16, (y + height) / 16, (z + depth) / 16};
        GeoQuad[] quads = new GeoQuad[6];
        for (class_2350 face : class_2350.values()) {
            int axis = face.method_10166().ordinal(), a = (axis + 1) % 3, b = (axis + 2) % 3;
            GeoVertex[] vertices = new GeoVertex[4];
            for (int corner = 0; corner < 4; corner++) {
                int u = corner == 1 || corner == 2 ? 1 : 0, v = corner / 2;
                float[] at = new float[3];
                at[axis] = face.method_10171() == class_2350.class_2352.field_11056 ? max[axis] : min[axis];
                at[a] = u == 1 ? max[a] : min[a];
                at[b] = v == 1 ? max[b] : min[b];
                vertices[corner] = new GeoVertex(new Vector3f(at[0], at[1], at[2]), u, v);
            }
            quads[face.ordinal()] = new GeoQuad(vertices, new Vector3f(face.method_10148(), face.method_10164(), face.method_10165()));
        }
        return new GeoCube(quads, class_243.field_1353, class_243.field_1353);
    }
}
