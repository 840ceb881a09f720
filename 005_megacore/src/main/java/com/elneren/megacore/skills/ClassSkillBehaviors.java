/*
 * Routes a skill input, given as an action phase and a held time, to the server-side handler
 * registered for the skill id and reports whether it was handled. Most handlers come from wrappers
 * that react only to PRESS and ignore the held ticks. Some ids are registered with handlers that
 * always return false, and one handler receives every phase along with the held ticks.
 */
package com.elneren.megacore.skills;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class ClassSkillBehaviors {
    private ClassSkillBehaviors() {
    }

    /**
     * Map.of accepts at most ten key-value pairs and throws at class initialization on a duplicate
     * key; this table uses all ten, so another entry would need Map.ofEntries.
     */
    private static final Map<ResourceLocation, Handler> BEHAVIORS = Map.of(
            ClassSkillIds.DEEP_WOUND, pressOnlyResult(WarriorSkillService::tryUseDeepWound),
            ClassSkillIds.BLOODLETTING, bleeding(ClassSkillIds.BLOODLETTING),
            ClassSkillIds.HEAVY_CLEAVE, pressOnlyResult(WarriorSkillService::tryUseHeavyCleave),
            ClassSkillIds.CRIMSON_DASH, pressOnly(RogueSkillService::tryUseCrimsonDash),
            // Registered skills without input handling here.
            ClassSkillIds.STEEL_WHIRLWIND, (player, action, heldTicks) -> false,
            ClassSkillIds.BLADE_DANCE, RogueSkillService::handleBladeDanceInput,
            ClassSkillIds.GREATSWORD_RUSH, (player, action, heldTicks) -> false,
            ClassSkillIds.RISING_SLASH, (player, action, heldTicks) -> false,
            ClassSkillIds.POWER_GEYSER, (player, action, heldTicks) -> false,
            ClassSkillIds.ARCHERS_EXTERNAL, (player, action, heldTicks) -> false
    );

    public static boolean isRegistered(ResourceLocation behaviorId) {
        return BEHAVIORS.containsKey(behaviorId);
    }

    public static boolean execute(ResourceLocation behaviorId, ServerPlayer player,
                                  ClassSkillInputAction action, int heldTicks) {
        Handler behavior = BEHAVIORS.get(behaviorId);
        // An unregistered id is reported as unhandled instead of failing.
        if (behavior == null) {
            return false;
        }
        return behavior.handle(player, action, heldTicks);
    }

    /**
     * Reports true for any PRESS even when the service call does nothing, because the consumer
     * returns no result.
     */
    private static Handler pressOnly(Consumer<ServerPlayer> action) {
        return (player, phase, heldTicks) -> {
            if (phase != ClassSkillInputAction.PRESS) {
                return false;
            }
            action.accept(player);
            return true;
        };
    }

    /**
     * Because of short-circuiting, the service runs only on PRESS, and its own result decides
     * whether the input counts as handled.
     */
    private static Handler pressOnlyResult(Function<ServerPlayer, Boolean> action) {
        return (player, phase, heldTicks) -> phase == ClassSkillInputAction.PRESS
                && action.apply(player);
    }

    private static Handler bleeding(ResourceLocation skillId) {
        return (player, phase, heldTicks) -> phase == ClassSkillInputAction.PRESS
                && BleedingSkillService.tryUse(player, skillId);
    }

    @FunctionalInterface
    private interface Handler {
        boolean handle(ServerPlayer player, ClassSkillInputAction action, int heldTicks);
    }
}
