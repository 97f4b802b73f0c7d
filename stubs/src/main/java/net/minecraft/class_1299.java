package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

/** Stand-in for Minecraft's EntityType (intermediary class_1299): id, size, health and a factory. */
public final class class_1299<T extends class_1297> {
    public static final Map<class_2960, class_1299<?>> BY_ID = new LinkedHashMap<>();

    public static final class_1299<class_1309> ZOMBIE = living("zombie", 0.6f, 1.95f, 20);
    public static final class_1299<class_1309> SKELETON = living("skeleton", 0.6f, 1.99f, 20);
    public static final class_1299<class_1309> PIG = living("pig", 0.9f, 0.9f, 10);
    public static final class_1299<class_1309> COW = living("cow", 0.9f, 1.4f, 10);
    /**
     * Slimes and magma cubes are fixed at size 2 here, 1.04 wide with 4 health, unlike Minecraft,
     * where their size and health scale with the slime's size.
     */
    public static final class_1299<class_1309> SLIME = living("slime", 1.04f, 1.04f, 4);
    public static final class_1299<class_1309> MAGMA_CUBE = living("magma_cube", 1.04f, 1.04f, 4);
    public static final class_1299<class_1309> ENDERMAN = living("enderman", 0.6f, 2.9f, 40);
    public static final class_1299<class_1309> SPIDER = living("spider", 1.4f, 0.9f, 16);
    public static final class_1299<class_1309> WARDEN = living("warden", 0.9f, 2.9f, 500);
    public static final class_1299<class_1309> ARMOR_STAND = living("armor_stand", 0.5f, 1.975f, 20);
    public static final class_1299<class_3222> PLAYER = add("player", 0.6f, 1.8f, 20, null);
    public static final class_1299<class_1686> POTION = add("potion", 0.25f, 0.25f, 0, class_1686::new);
    /** A mod's mob drawn with GeckoLib. */
    public static final class_1299<standin.game.GeoMob> GEO_MOB = add("standin:geo_mob", 0.6f, 1.8f, 20, standin.game.GeoMob::new);

    private final class_2960 id;
    private final float width;
    private final float height;
    /**
     * Health is kept on the type in this stub; in Minecraft it is an attribute of the living
     * entity.
     */
    private final float maxHealth;
    private final BiFunction<class_1299<T>, class_1937, T> factory;

    private class_1299(class_2960 id, float width, float height, float maxHealth, BiFunction<class_1299<T>, class_1937, T> factory) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.maxHealth = maxHealth;
        this.factory = factory;
    }

    private static class_1299<class_1309> living(String path, float width, float height, float health) {
        return add(path, width, height, health, class_1309::new);
    }

    private static <T extends class_1297> class_1299<T> add(String path, float width, float height, float health,
                                                           BiFunction<class_1299<T>, class_1937, T> factory) {
        return register(class_2960.method_12829(path.contains(":") ? path : "minecraft:" + path), width, height, health, factory);
    }

    /** A type under its id, as a mod registers one. */
    public static <T extends class_1297> class_1299<T> register(class_2960 id, float width, float height, float health,
                                                               BiFunction<class_1299<T>, class_1937, T> factory) {
        class_1299<T> type = new class_1299<>(id, width, height, health, factory);
        BY_ID.put(type.id, type);
        return type;
    }

    /** A new entity of this type in the world, not yet spawned; null for types that cannot be summoned. */
    public T create(class_1937 world) {
        return factory == null ? null : factory.apply(this, world);
    }

    public boolean method_20210(class_6862<?> tag) { return tag.contains(id); }

    public class_2960 getId() { return id; }

    public float getWidth() { return width; }

    public float getHeight() { return height; }

    public float getMaxHealth() { return maxHealth; }

    @Override public String toString() { return id.toString(); }
}
