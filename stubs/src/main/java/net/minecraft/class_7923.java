package net.minecraft;

/** Stand-in for Minecraft's Registries (intermediary class_7923): the item registry with the few items the stand-in game has. */
public final class class_7923 {
    /** Items. */
    public static final class_7922<class_1792> field_41178 = new class_7922<>();

    public static final class_1792 AIR = item(new class_1792(id("air")));

    static {
        item(new class_1829(id("iron_sword")));
        item(new class_1743(id("iron_axe")));
        // The mace is a plain item here, unlike Minecraft, where it has its own item class.
        item(new class_1792(id("mace")));
        item(new class_1792(id("stick")));
        item(new class_1738(id("iron_helmet"), class_1304.field_6169));
        item(new class_1738(id("iron_chestplate"), class_1304.field_6174));
        item(new class_1738(id("iron_leggings"), class_1304.field_6172));
        item(new class_1738(id("iron_boots"), class_1304.field_6166));
    }

    private class_7923() {}

    private static class_2960 id(String path) {
        return class_2960.method_60655("minecraft", path);
    }

    private static class_1792 item(class_1792 item) {
        return field_41178.register(item.getId(), item);
    }
}
