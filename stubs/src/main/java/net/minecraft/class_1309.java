package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for Minecraft's LivingEntity (intermediary class_1309): health, equipment, damage with
 * knockback from the attacker, falls that hurt, and death.
 */
public class class_1309 extends class_1297 {
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private float health;
    /** The body's facing. */
    public float field_6283;
    private int deathTime;

    public class_1309(class_1299<?> type, class_1937 world) {
        super(type, world);
        this.health = method_6063();
    }

    public float method_6032() { return health; }

    public void setHealth(float health) { this.health = class_3532.method_15363(health, 0.0f, method_6063()); }

    public float method_6063() { return method_5864().getMaxHealth(); }

    /** getScale: the entity's size; no scale attribute or babies here. */
    public float method_55693() { return 1.0F; }

    public boolean method_29504() { return health <= 0.0f; }

    public boolean method_5805() { return !method_31481() && !method_29504(); }

    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); }

    public void equipStack(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); }

    public class_1799 method_6047() { return method_6118(class_1304.MAINHAND); }

    public class_1799 method_6079() { return method_6118(class_1304.OFFHAND); }

    /**
     * Always the right arm here, whatever the entity; Minecraft's LivingEntity leaves the main arm
     * to each subclass, and players choose theirs.
     */
    public class_1306 method_6068() { return class_1306.field_6183; }

    public boolean method_6101() {
        return method_37908().method_8320(method_24515()).method_26164(class_3481.field_29823);
    }

    /**
     * Applies the damage: false (nothing applied) when already dead or the amount is not positive;
     * else the health drops and an attacking entity knocks the target away from it.
     */
    public boolean method_5643(class_1282 source, float amount) {
        // Unlike Minecraft's LivingEntity, no armor, effects or invulnerability ticks reduce or
        // block the hit, so every accepted hit takes its full amount, even several in one tick.
        if (method_29504() || method_31481() || amount <= 0.0f) return false;
        setHealth(health - amount);
        class_1297 attacker = source.method_5529() != null ? source.method_5529() : source.method_5526();
        if (attacker != null) {
            double dx = method_23317() - attacker.method_23317(), dz = method_23321() - attacker.method_23321();
            double length = Math.max(1.0E-4, Math.sqrt(dx * dx + dz * dz));
            setVelocity(method_18798().method_1031(dx / length * 0.4, method_24828() ? 0.4 : 0.0, dz / length * 0.4));
        }
        return true;
    }

    @Override
    protected void onLanding(float fallDistance) {
        if (fallDistance > 3.0f) {
            method_5643(new class_1282(class_8111.field_42345, null, null, null), (float) Math.ceil(fallDistance - 3.0f));
        }
    }

    /** Moves like any entity; a dead body is removed after 20 ticks. */
    @Override
    public void method_5773() {
        super.method_5773();
        if (method_29504() && ++deathTime >= 20) discard();
    }
}
