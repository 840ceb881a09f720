/*
 * Keeps wandering traders visible: configureGoals removes every UseItemGoal from a goal selector,
 * and restoreVisibility strips the invisibility effect and clears the invisible flag wherever
 * either is present.
 */
package com.elneren.megacore.npc;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.UseItemGoal;
import net.minecraft.world.entity.npc.WanderingTrader;

public final class WanderingTraderVisibility {
    private WanderingTraderVisibility() {
    }

    public static void configureGoals(GoalSelector goals) {
        goals.removeAllGoals(UseItemGoal.class::isInstance);
    }

    public static void restoreVisibility(WanderingTrader trader) {
        if (trader.hasEffect(MobEffects.INVISIBILITY)) {
            trader.removeEffect(MobEffects.INVISIBILITY);
        }
        if (trader.isInvisible()) {
            trader.setInvisible(false);
        }
    }
}
