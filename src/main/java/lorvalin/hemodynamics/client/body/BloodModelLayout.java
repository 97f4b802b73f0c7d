/*
 * Builds, once per client model object, a tree of Nodes that gives each cuboid a stable string key
 * from its root index and child part names, and caches geometry derived from that tree. walkRoots
 * and walk traverse the tree, applying each part's transform to a shared stack, optionally adding
 * child head or body scaling, and pass every cuboid with its current matrix to a visitor. The lazy
 * rest lists reset the parts, record bounds and matrices, then restore the saved poses. Skin faces
 * map texture UV coordinates back to positions in a cuboid's own space.
 */
package lorvalin.hemodynamics.client.body;

import lorvalin.hemodynamics.client.mixin.BloodAnimalModelAccessor;
import lorvalin.hemodynamics.client.mixin.BloodCuboidAccessor;
import lorvalin.hemodynamics.client.mixin.BloodModelPartAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_2350;
import net.minecraft.class_4587;
import net.minecraft.class_4595;
import net.minecraft.class_5597;
import net.minecraft.class_5603;
import net.minecraft.class_583;
import net.minecraft.class_630;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Cached part layout and rest geometry of a client entity model. */
final class BloodModelLayout {

    /**
     * Held weakly by model object, so a layout is built once per model and lives no longer than
     * the model's own references.
     */
    private static final Map<Object, BloodModelLayout> LAYOUTS
            = new WeakHashMap<>();

    /**
     * Top-level parts in the order their Nodes were built; indexOf and restCuboids depend on that
     * order.
     */
    private final List<class_630> roots;
    final Node[] nodes;
    final ChildScale childScale;

    /** Lazy derived geometry shared by all stains on this model. */
    List<BloodRestCuboid> rest;
    /**
     * Like rest, but with child head and body scaling applied; null until childRest is first
     * called.
     */
    List<BloodRestCuboid> childRest;
    /**
     * Built on the first skinFace call and reused afterwards.
     */
    private List<SkinFace> skinFaces;

    /**
     * Root i gets the key prefix "i:"; the first bodyStart roots are marked as head, which
     * walkRoots uses to pick head or body child scaling.
     */
    BloodModelLayout(List<class_630> roots, int bodyStart,
                     ChildScale childScale) {
        this.roots = roots;
        this.childScale = childScale;
        nodes = new Node[roots.size()];
        for (int index = 0; index < nodes.length; index++) {
            nodes[index] = new Node(roots.get(index),
                    index + ":");
            nodes[index].head = index < bodyStart;
        }
    }

    /**
     * bodyStart counts head parts only when a child scale exists, that is for animal models, whose
     * roots list starts with exactly those head parts; other models get bodyStart 0.
     */
    static BloodModelLayout of(class_583<?> model) {
        return LAYOUTS.computeIfAbsent(model, ignored -> {
            ChildScale childScale = ChildScale.of(model);
            int bodyStart = 0;
            if (childScale != null) {
                for (class_630 part :
                        ((BloodAnimalModelAccessor) model).hemodynamics$bloodHeadParts()) {
                    bodyStart++;
                }
            }
            return new BloodModelLayout(roots(model),
                    bodyStart, childScale);
        });
    }

    /**
     * Computed on first call and cached; the model's parts are reset and then restored during that
     * call.
     */
    List<BloodRestCuboid> rest() {
        if (rest == null) {
            rest = restCuboids(this, null);
        }
        return rest;
    }

    /**
     * For a model without child scale this yields the same cuboids as rest, computed and cached
     * separately.
     */
    List<BloodRestCuboid> childRest() {
        if (childRest == null) {
            childRest = restCuboids(this, childScale);
        }
        return childRest;
    }

    /**
     * Returns null when no face's UV rectangle contains (u, v).
     */
    SkinFace skinFace(float u, float v) {
        if (skinFaces == null) {
            skinFaces = SkinFace.all(nodes);
        }
        return SkinFace.find(skinFaces, u, v);
    }

    /**
     * Matches by identity and returns -1 for any part that is not a root, including child parts.
     */
    int indexOf(class_630 part) {
        for (int index = 0; index < roots.size(); index++) {
            if (roots.get(index) == part) {
                return index;
            }
        }
        return -1;
    }

    /**
     * One textured side of a cuboid: its UV rectangle plus a linear map from UV to a position in
     * the cuboid's own coordinates.
     */
    record SkinFace(
            String key,
            class_630.class_628 cuboid,
            class_2350 face,
            float minU, float minV,
            float maxU, float maxV,
            Vector3f origin,
            float originU, float originV,
            Vector3f alongU, Vector3f alongV
    ) {

        /**
         * Looks for a vertex sharing the first vertex's V but not its U, and one sharing its U but
         * not its V; when several qualify, the last one wins. Returns null if either is missing or
         * the quad is flat on no axis.
         */
        static SkinFace of(String key,
                           class_630.class_628 cuboid,
                           class_630.class_593 quad) {
            class_630.class_618 first = quad.field_3502[0];
            class_630.class_618 second = null;
            class_630.class_618 third = null;
            for (class_630.class_618 vertex : quad.field_3502) {
                if (vertex.field_3603 == first.field_3603
                        && vertex.field_3604 != first.field_3604) {
                    second = vertex;
                }
                if (vertex.field_3604 == first.field_3604
                        && vertex.field_3603 != first.field_3603) {
                    third = vertex;
                }
            }
            class_2350 face = facing(cuboid, quad);
            if (second == null || third == null
                    || face == null) {
                return null;
            }
            // alongU is the position change per unit of U: a first vertex at U 0.1, position
            // (0,0,0) and a second at U 0.2, position (1,0,0) give (10,0,0).
            return new SkinFace(key, cuboid, face,
                    Math.min(first.field_3604,
                            second.field_3604),
                    Math.min(first.field_3603,
                            third.field_3603),
                    Math.max(first.field_3604,
                            second.field_3604),
                    Math.max(first.field_3603,
                            third.field_3603),
                    new Vector3f(first.field_3605),
                    first.field_3604,
                    first.field_3603,
                    new Vector3f(second.field_3605)
                            .sub(first.field_3605)
                            .div(second.field_3604
                                    - first.field_3604),
                    new Vector3f(third.field_3605)
                            .sub(first.field_3605)
                            .div(third.field_3603
                                    - first.field_3603));
        }

        /**
         * Walks every root without child scaling and including hidden parts; the matrix is
         * ignored, so faces stay in cuboid-local coordinates.
         */
        static List<SkinFace> all(Node[] nodes) {
            List<SkinFace> out = new ArrayList<>();
            walkRoots(nodes, null, new class_4587(),
                    false, (matrix, key, cuboid) -> {
                        for (class_630.class_593 quad
                                : ((BloodCuboidAccessor) cuboid).hemodynamics$bloodSides()) {
                            SkinFace face = of(key, cuboid, quad);
                            if (face != null) {
                                out.add(face);
                            }
                        }
                    });
            return out;
        }

        /**
         * Linear scan with inclusive edges; where rectangles overlap, the face found first in walk
         * order is returned.
         */
        static SkinFace find(List<SkinFace> faces, float u, float v) {
            for (SkinFace face : faces) {
                if (u >= face.minU && u <= face.maxU
                        && v >= face.minV
                        && v <= face.maxV) {
                    return face;
                }
            }
            return null;
        }

        /**
         * Example: with alongU (10,0,0) and originU 0.1, u 0.15 lands 0.5 along X from origin. out
         * is overwritten and returned.
         */
        Vector3f locate(float u, float v, Vector3f out) {
            return out.set(origin)
                    .fma(u - originU, alongU)
                    .fma(v - originV, alongV);
        }

        /**
         * Takes the first axis, in enum order, on which every vertex is within 1.0E-4 of the first
         * vertex. The direction depends on whether that plane lies at or beyond the cuboid's
         * centre on the axis. Returns null if no axis is flat.
         */
        private static class_2350 facing(
                class_630.class_628 cuboid,
                class_630.class_593 quad) {
            for (class_2350.class_2351 axis : class_2350.class_2351.values()) {
                float plane = BloodBox.component(
                        quad.field_3502[0].field_3605, axis);
                boolean coplanar = true;
                for (class_630.class_618 vertex : quad.field_3502) {
                    coplanar &= Math.abs(BloodBox.component(
                            vertex.field_3605, axis) - plane) < 1.0E-4F;
                }
                if (coplanar) {
                    float center = (BloodBodySkin.min(
                            cuboid, axis)
                            + BloodBodySkin.max(cuboid, axis))
                            * 0.5F;
                    return class_2350.method_10169(axis, plane
                            >= center
                            ? class_2350.class_2352.field_11056
                            : class_2350.class_2352.field_11060);
                }
            }
            return null;
        }
    }

    /** Walks a built model's assembly transforms without touching pose state. */
    static void walkRoots(Node[] nodes,
                          ChildScale childScale,
                          class_4587 stack,
                          boolean visibleOnly,
                          CuboidVisitor visitor) {
        // Null nodes are skipped. With child scaling, each root gets its own push, scale and pop,
        // so one root's scale never carries into the next.
        for (Node node : nodes) {
            if (node == null) {
                continue;
            }
            if (childScale == null) {
                walk(node, stack, visibleOnly, visitor);
                continue;
            }
            stack.method_22903();
            childScale.apply(stack, node.head);
            walk(node, stack, visibleOnly, visitor);
            stack.method_22909();
        }
    }

    /**
     * With visibleOnly, a part whose field_3665 is false is skipped along with its children.
     * field_38456 being true hides only the part's own cuboids, and its children are still walked.
     */
    private static void walk(Node node,
                             class_4587 stack,
                             boolean visibleOnly,
                             CuboidVisitor visitor) {
        class_630 part = node.part;
        if (visibleOnly && !part.field_3665) {
            return;
        }

        stack.method_22903();
        // The part's transform is applied inside this node's push, so children inherit it and it
        // is dropped at the matching pop.
        part.method_22703(stack);
        if (!visibleOnly || !part.field_38456) {
            List<class_630.class_628> cuboids
                    = ((BloodModelPartAccessor) part).hemodynamics$bloodCuboids();
            // Cuboids beyond the keys made when the Node was built have no key and are not
            // visited.
            int count = Math.min(cuboids.size(),
                    node.keys.length);
            for (int index = 0; index < count; index++) {
                // The visitor gets the live stack matrix, which later steps change, so anything it
                // keeps must be copied, as restCuboids does.
                visitor.accept(
                        stack.method_23760()
                                .method_23761(),
                        node.keys[index],
                        cuboids.get(index));
            }
        }
        for (Node child : node.children) {
            walk(child, stack, visibleOnly, visitor);
        }
        stack.method_22909();
    }

    /**
     * Single-root models give one root, composite models their listed parts, and animal models
     * head parts then body parts; any other model gives no roots and so no nodes.
     */
    private static List<class_630> roots(
            class_583<?> model) {
        List<class_630> roots = new ArrayList<>();
        if (model instanceof class_5597<?> single) {
            roots.add(single.method_32008());
        } else if (model instanceof class_4595<?> composite) {
            composite.method_22960().forEach(roots::add);
        } else if (model
                instanceof BloodAnimalModelAccessor animal) {
            for (class_630 part : animal
                    .hemodynamics$bloodHeadParts()) {
                roots.add(part);
            }
            for (class_630 part : animal
                    .hemodynamics$bloodBodyParts()) {
                roots.add(part);
            }
        }
        return roots;
    }

    private static List<BloodRestCuboid> restCuboids(
            BloodModelLayout layout,
            ChildScale childScale) {
        // Records every part method_32088 yields under each root and saves each one's pose, so all
        // of them can be put back after the reset.
        List<class_630> cached = new ArrayList<>();
        layout.roots.forEach(root -> root.method_32088()
                .forEach(cached::add));
        List<class_5603> pose = new ArrayList<>(cached.size());
        cached.forEach(part -> pose.add(part.method_32084()));

        List<BloodRestCuboid> out = new ArrayList<>();
        try {
            // The finally block restores the saved poses even if the reset, the walk or a visitor
            // throws.
            cached.forEach(class_630::method_41923);
            // Hidden parts are included; each cuboid's bounds and dilation are stored with its own
            // copy of the matrix.
            walkRoots(layout.nodes, childScale, new class_4587(),
                    false, (matrix, key, cuboid) -> out.add(
                            new BloodRestCuboid(key, BloodBox.of(cuboid),
                                    dilation(cuboid), new Matrix4f(matrix))));
        } finally {
            // put back the poses the parts had before the reset
            for (int index = 0; index < cached.size(); index++) {
                cached.get(index).method_32085(pose.get(index));
            }
        }
        return out;
    }

    /**
     * Uses a throwaway layout with no head roots and no child scaling, so keys are prefixed by
     * position in the given list.
     */
    private static List<BloodRestCuboid> restCuboids(
            List<class_630> roots) {
        return restCuboids(new BloodModelLayout(roots, 0, null), null);
    }

    /** How far a cuboid's vertices reach outside its min/max bounds. */
    static float dilation(class_630.class_628 cube) {
        // Starts at 0, so a cuboid whose corners all lie within its bounds reports 0. Example: X
        // bounds 0 to 4 with a corner at -0.5 give 0.5.
        float inflate = 0F;
        for (class_630.class_593 side
                : ((BloodCuboidAccessor) cube)
                .hemodynamics$bloodSides()) {
            for (class_630.class_618 corner : side.field_3502) {
                inflate = Math.max(inflate, Math.max(
                        cube.field_3645 - corner.field_3605.x,
                        corner.field_3605.x - cube.field_3648));
                inflate = Math.max(inflate, Math.max(
                        cube.field_3644 - corner.field_3605.y,
                        corner.field_3605.y - cube.field_3647));
                inflate = Math.max(inflate, Math.max(
                        cube.field_3643 - corner.field_3605.z,
                        corner.field_3605.z - cube.field_3646));
            }
        }
        return inflate;
    }

    /**
     * Called in walk order: a part's own cuboids, then its children's.
     */
    @FunctionalInterface
    interface CuboidVisitor {
        void accept(Matrix4f matrix,
                    String key,
                    class_630.class_628 cuboid);
    }

    /** Child head and body scales and offsets of an animal model. */
    record ChildScale(boolean headScaled,
                      float headY, float headZ,
                      float headScale, float bodyScale,
                      float bodyY) {

        /**
         * Returns null for any model that is not an animal model, which turns child scaling off
         * for that layout.
         */
        static ChildScale of(Object model) {
            return model instanceof BloodAnimalModelAccessor animal
                    ? new ChildScale(
                    animal.hemodynamics$headScaled(),
                    animal.hemodynamics$childHeadYOffset(),
                    animal.hemodynamics$childHeadZOffset(),
                    animal.hemodynamics$invertedChildHeadScale(),
                    animal.hemodynamics$invertedChildBodyScale(),
                    animal.hemodynamics$childBodyYOffset())
                    : null;
        }

        /**
         * The shift follows the scale, so it is scaled too. Example: headScaled with headScale 3
         * scales by 0.5, and bodyScale 2 scales body roots by 0.5 before shifting by bodyY/16.
         */
        void apply(class_4587 stack, boolean head) {
            if (head) {
                if (headScaled) {
                    float s = 1.5F / headScale;
                    stack.method_22905(s, s, s);
                }
                stack.method_46416(0F,
                        headY / 16F, headZ / 16F);
            } else {
                float s = 1F / bodyScale;
                stack.method_22905(s, s, s);
                stack.method_46416(0F, bodyY / 16F, 0F);
            }
        }
    }

    /** A model part with stable keys for its cuboids and its child parts. */
    static final class Node {
        final class_630 part;
        final String[] keys;
        final Node[] children;
        /**
         * Set only on roots by the layout constructor; child nodes keep false, and walkRoots reads
         * it only on roots.
         */
        boolean head;

        /**
         * Keys are the prefix plus cuboid index, so root 0's second cuboid is "0:1". A child named
         * "body" gets the prefix "0:body/", so keys follow child names, while the children array
         * follows the map's iteration order.
         */
        Node(class_630 part, String key) {
            this.part = part;
            int cuboids
                    = ((BloodModelPartAccessor) part)
                    .hemodynamics$bloodCuboids().size();
            keys = new String[cuboids];
            for (int index = 0; index < cuboids; index++) {
                keys[index] = key + index;
            }
            Map<String, class_630> childParts
                    = ((BloodModelPartAccessor) part)
                    .hemodynamics$bloodChildren();
            children = new Node[childParts.size()];
            int childIndex = 0;
            for (Map.Entry<String, class_630> child
                    : childParts.entrySet()) {
                children[childIndex++] = new Node(
                        child.getValue(),
                        key + child.getKey() + "/");
            }
        }
    }
}
