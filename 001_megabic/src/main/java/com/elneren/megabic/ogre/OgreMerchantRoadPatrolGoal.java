/*
 * Runs the merchant's movement as an AI goal for as long as OgreRoadIntroService allows managed
 * road movement. The service also performs each tick's movement step.
 */
package com.elneren.megabic.ogre;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public final class OgreMerchantRoadPatrolGoal extends Goal {
    private final Mob merchant;

    public OgreMerchantRoadPatrolGoal(Mob merchant) {
        this.merchant = merchant;
        // The MOVE flag makes this goal compete with the mob's other movement goals.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        return OgreRoadIntroService.canUseManagedRoadMovement(merchant);
    }

    @Override
    public boolean canContinueToUse() {
        // Permission is checked again on every tick, so the goal ends as soon as the service
        // withdraws it.
        return canUse();
    }

    @Override
    public void tick() {
        OgreRoadIntroService.tickManagedRoadMovement(merchant);
    }

    @Override
    public void stop() {
        // Stopping navigation keeps the merchant from walking on toward the last target after the
        // goal ends.
        merchant.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }
}
