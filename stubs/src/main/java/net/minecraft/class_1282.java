package net.minecraft;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's DamageSource (intermediary class_1282): a damage type, its source, attacker and position. */
public class class_1282 {
    /**
     * The damage type is kept as a registry key here, whereas Minecraft's DamageSource holds a
     * registry entry.
     */
    private final class_5321<class_8110> type;
    @Nullable private final class_1297 source;
    @Nullable private final class_1297 attacker;
    @Nullable private final class_243 position;

    public class_1282(class_5321<class_8110> type, @Nullable class_1297 source, @Nullable class_1297 attacker, @Nullable class_243 position) {
        this.type = type;
        this.source = source;
        this.attacker = attacker;
        this.position = position;
    }

    @Nullable public class_1297 method_5529() { return attacker; }

    @Nullable public class_1297 method_5526() { return source; }

    /** The explicit position, else the direct source's position. */
    @Nullable public class_243 method_5510() {
        return position != null ? position : source != null ? source.method_19538() : null;
    }

    public boolean method_48789(class_6862<class_8110> tag) { return tag.contains(type.getValue()); }

    public boolean method_49708(class_5321<class_8110> key) { return type.equals(key); }
}
