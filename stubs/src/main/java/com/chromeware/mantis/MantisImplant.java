package com.chromeware.mantis;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1306;
import net.minecraft.class_1657;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for Chromeware's mantis blade implants: per player and arm, whether the blades are
 * installed (both arms at once) and deployed, and the arm's blade state, whose action is non-zero
 * while the blade strikes.
 */
public final class MantisImplant {
    /** How long a strike lasts, in ticks. */
    private static final int STRIKE_TICKS = 6;
    private static final Map<UUID, Map<class_1306, State>> ARMS = new HashMap<>();

    private MantisImplant() {}

    public static boolean installed(class_1657 player, class_1306 side) {
        return ARMS.containsKey(player.method_5667());
    }

    public static boolean deployed(class_1657 player, class_1306 side) {
        State state = state(player, side);
        return state != null && state.deployed;
    }

    @Nullable
    public static State state(class_1657 player, class_1306 side) {
        Map<class_1306, State> arms = ARMS.get(player.method_5667());
        return arms == null ? null : arms.get(side);
    }

    /** Fits the player with blades on both arms, retracted. */
    public static void install(class_1657 player) {
        Map<class_1306, State> arms = new EnumMap<>(class_1306.class);
        for (class_1306 side : class_1306.values()) arms.put(side, new State(player));
        ARMS.put(player.method_5667(), arms);
    }

    /** Deploys or retracts both arms' blades, if installed. */
    public static void deploy(class_1657 player, boolean out) {
        ARMS.getOrDefault(player.method_5667(), Map.of()).values().forEach(state -> state.deployed = out);
    }

    /** The arm's blade, if deployed, strikes for the next few ticks. */
    public static void strike(class_1657 player, class_1306 side) {
        State state = state(player, side);
        if (state != null && state.deployed) state.strikeUntil = player.method_37908().method_8510() + STRIKE_TICKS;
    }

    /** One arm's blade. */
    public static final class State {
        private final class_1657 player;
        private boolean deployed;
        private long strikeUntil;

        State(class_1657 player) {
            this.player = player;
        }

        /** The ticks left of the strike, 0 when the blade is not striking. */
        public int action() {
            return (int) Math.max(0, strikeUntil - player.method_37908().method_8510());
        }
    }
}
