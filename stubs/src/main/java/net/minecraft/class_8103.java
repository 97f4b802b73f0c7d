package net.minecraft;

/** Stand-in for Minecraft's DamageTypeTags (intermediary class_8103). */
public final class class_8103 {
    /** Damage that bypasses invulnerability (the void, /kill): no body is hurt by it. */
    public static final class_6862<class_8110> field_42246 = tag("bypasses_invulnerability");
    /** Projectiles. */
    public static final class_6862<class_8110> field_42247 = tag("is_projectile");
    /** Explosions. */
    public static final class_6862<class_8110> field_42249 = tag("is_explosion");

    private class_8103() {}

    private static class_6862<class_8110> tag(String path) {
        return class_6862.method_40092(class_7924.field_42534, class_2960.method_60655("minecraft", path));
    }
}
