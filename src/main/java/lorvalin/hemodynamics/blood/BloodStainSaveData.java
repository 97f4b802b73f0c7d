/*
 * Keeps one world's BloodStainStore in that world's saved data, so stains survive restarts.
 * BloodStainSaveData.store is the entry point: it looks the data up by ID, creating an empty
 * instance or loading one from its tag. Reading and writing both pass the world's current game
 * time to the store.
 */
package lorvalin.hemodynamics.blood;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_7225;

/** One world's persistence of the {@link BloodStainStore}. */
public final class BloodStainSaveData extends class_18 {

    private static final String ID = "hemodynamics_stains";

    private final class_3218 level;
    /**
     * The store is handed this object's method_80 to call, so the store can reach this save data
     * without knowing its type.
     */
    private final BloodStainStore store = new BloodStainStore(this::method_80);

    private BloodStainSaveData(class_3218 level) {
        this.level = level;
    }

    /**
     * One instance per world under ID. The first lambda builds empty data, the second loads it
     * from a saved tag, and only the store is returned to callers.
     */
    static BloodStainStore store(class_3218 level) {
        return level.method_17983().method_17924(
                new class_18.class_8645<>(() -> new BloodStainSaveData(level),
                        (tag, registries) -> load(level, tag),
                        null),
                ID).store;
    }

    private static BloodStainSaveData load(class_3218 level, class_2487 tag) {
        BloodStainSaveData data = new BloodStainSaveData(level);
        data.store.readNbt(tag, level.method_8510());
        return data;
    }

    @Override
    public class_2487 method_75(class_2487 tag, class_7225.class_7874 registries) {
        return store.writeNbt(tag, level.method_8510());
    }
}
