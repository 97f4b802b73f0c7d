package yesman.epicfight.world.damagesource;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_8110;

/**
 * Stand-in for Epic Fight's EpicFightDamageSource: the damage of an attack, which knows the
 * animation it was dealt by. The animation's clip lies in the assets under its registry name.
 */
public class EpicFightDamageSource extends class_1282 {
    private final Animation animation;

    public EpicFightDamageSource(class_5321<class_8110> type, class_1297 attacker, class_2960 animation) {
        super(type, attacker, attacker, null);
        this.animation = new Animation(animation);
    }

    public Animation getAnimation() {
        return animation;
    }

    /** The attack animation, by its registry name. */
    public record Animation(class_2960 registryName) {}
}
