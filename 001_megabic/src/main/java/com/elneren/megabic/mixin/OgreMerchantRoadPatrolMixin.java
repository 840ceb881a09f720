/*
 * Adds a road patrol goal to each Ogre Merchant once the target class has registered its own
 * goals. It reaches the goal selector through an accessor cast on the same mob.
 */
package com.elneren.megabic.mixin;

import com.elneren.megabic.ogre.OgreMerchantRoadPatrolGoal;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.kingsandmonsters.entity.OgreMerchant", remap = false)
public abstract class OgreMerchantRoadPatrolMixin {
    /**
     * TAIL runs after the target's own goals are added. require = 1 makes mixin application fail
     * if no matching injection point is found.
     */
    @Inject(method = "registerGoals", at = @At("TAIL"), require = 1)
    private void megabic$registerQuestRoadPatrol(CallbackInfo callback) {
        // Priority 3 places the patrol among the existing goals. Lower numbers take precedence
        // when goals compete.
        Mob merchant = (Mob) (Object) this;
        ((MobGoalSelectorAccessor) merchant).megabic$goalSelector().addGoal(
                3, new OgreMerchantRoadPatrolGoal(merchant));
    }
}
