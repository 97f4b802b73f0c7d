/*
 * Picks a blood variant for an entity from entity-type tags named under "blood/", falling back to
 * RED for a null entity or when no tag matches. Each tag key is built the first time it is needed
 * and then cached, and the numeric id is the enum ordinal.
 */
package lorvalin.hemodynamics.blood;

import lorvalin.hemodynamics.Hemodynamics;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

public enum BloodType {
    RED(null),
    SLIME("slime"),
    MAGMA("magma"),
    ENDER("ender"),
    INSECT("insect"),
    SCULK("sculk");

    public static BloodType of(@Nullable class_1297 entity) {
        if (entity == null) return RED;

        // Checks run in declaration order, so the first matching tag wins; RED has no tag and is
        // skipped.
        for (var type : VALUES) {
            var tag = type.tag();
            if (tag != null && entity.method_5864().method_20210(tag)) return type;
        }
        return RED;
    }

    private static final BloodType[] VALUES = values();

    @Nullable private final String tagName;
    @Nullable private class_6862<class_1299<?>> tag;

    BloodType(@Nullable String tagName) {
        this.tagName = tagName;
    }

    @Nullable
    private class_6862<class_1299<?>> tag() {
        var key = tag;
        if (key == null && tagName != null) {
            // Built once from tagName and stored, so later calls reuse the same key.
            key = tag = class_6862.method_40092(class_7924.field_41266, Hemodynamics.id("blood/" + tagName));
        }
        return key;
    }

    public static BloodType byId(int id) {
        // Out-of-range ids fall back to RED instead of throwing.
        return id < 0 || id >= VALUES.length ? RED : VALUES[id];
    }

    /**
     * Ids follow declaration order, so reordering or inserting constants changes what byId returns
     * for a stored id.
     */
    public int id() {
        return ordinal();
    }
}
