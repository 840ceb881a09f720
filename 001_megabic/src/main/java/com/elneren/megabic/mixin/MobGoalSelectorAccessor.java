/*
 * Gives code outside Mob read access to a mob's goalSelector field through a generated getter,
 * reached by casting the mob to this interface.
 */
package com.elneren.megabic.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Mob.class)
public interface MobGoalSelectorAccessor {
    @Accessor("goalSelector")
    GoalSelector megabic$goalSelector();
}
