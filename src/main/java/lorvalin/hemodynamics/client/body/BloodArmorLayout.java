/*
 * Builds and caches, for each armor model, layout nodes that line up with the base model's layout
 * so stains on armor parts can reuse base part indices. It pairs seven biped parts of the base and
 * armor models by position, looks up each base part in the base layout, and builds a node for the
 * matching armor part that copies that base node's head flag. Layouts are cached weakly per armor
 * model and rebuilt when the base layout instance changes. Skin faces are built lazily on the
 * first face lookup.
 */
package lorvalin.hemodynamics.client.body;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_572;
import net.minecraft.class_630;

/** Per-armor-model layout nodes mapped onto the base model's layout. */
final class BloodArmorLayout {

    /**
     * Weak keys let an entry go once its armor model is no longer reachable elsewhere.
     */
    private static final Map<Object, BloodArmorLayout> ARMOR_LAYOUTS = new WeakHashMap<>();

    final BloodModelLayout.Node[] nodes;
    final BloodModelLayout.ChildScale childScale;
    final BloodModelLayout base;
    private List<BloodModelLayout.SkinFace> faces;

    BloodArmorLayout(BloodModelLayout base, class_572<?> baseModel, class_572<?> armor) {
        this.base = base;
        class_630[] baseParts = bipedParts(baseModel), armorParts = bipedParts(armor);
        nodes = new BloodModelLayout.Node[baseParts.length];
        for (int i = 0; i < baseParts.length; i++) {
            // A base part missing from the base layout (negative index) leaves a null node in that
            // slot.
            int root = base.indexOf(baseParts[i]);
            nodes[i] = root < 0 ? null : new BloodModelLayout.Node(armorParts[i], root + ":");
            if (nodes[i] != null) nodes[i].head = base.nodes[root].head;
        }
        childScale = BloodModelLayout.ChildScale.of(armor);
    }

    static BloodArmorLayout of(BloodModelLayout base, class_572<?> baseModel, class_572<?> armor) {
        BloodArmorLayout layout = ARMOR_LAYOUTS.get(armor);
        // Nodes hold indices into one specific base layout, so a cached entry built against
        // another base instance is replaced.
        if (layout == null || layout.base != base) {
            layout = new BloodArmorLayout(base, baseModel, armor);
            ARMOR_LAYOUTS.put(armor, layout);
        }
        return layout;
    }

    BloodModelLayout.SkinFace face(float u, float v) {
        // Built once from the nodes on first use and then reused for every later lookup.
        if (faces == null) faces = BloodModelLayout.SkinFace.all(nodes);
        return BloodModelLayout.SkinFace.find(faces, u, v);
    }

    /**
     * Base and armor arrays are paired by index in the constructor, so both must come from this
     * same ordered list.
     */
    private static class_630[] bipedParts(class_572<?> model) {
        return new class_630[] {
                model.field_3398, model.field_3394, model.field_3391, model.field_3401,
                model.field_27433, model.field_3392, model.field_3397};
    }
}
