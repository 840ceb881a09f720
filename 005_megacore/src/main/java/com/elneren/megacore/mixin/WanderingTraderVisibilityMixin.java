/*
 * Hooks wandering traders on two paths. Once the trader has registered its AI goals, its goal
 * selector is passed to WanderingTraderVisibility.configureGoals. At the start of each AI step on
 * the server, the trader itself is passed to restoreVisibility.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.npc.WanderingTraderVisibility;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WanderingTrader.class)
public abstract class WanderingTraderVisibilityMixin extends AbstractVillager {
    /**
     * Exists only so the class can extend AbstractVillager, which lets the hooks reach the
     * inherited goalSelector and level().
     */
    protected WanderingTraderVisibilityMixin(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    /**
     * Injected at RETURN so the vanilla goals are already registered when configureGoals receives
     * the selector.
     */
    @Inject(method = "registerGoals", at = @At("RETURN"))
    private void megacore$disableVisibilityDrinking(CallbackInfo callback) {
        WanderingTraderVisibility.configureGoals(this.goalSelector);
    }

    @Inject(method = "aiStep", at = @At("HEAD"))
    private void megacore$restoreVisibleTrader(CallbackInfo callback) {
        // Restoration runs only on the logical server, so client-side copies of the trader skip
        // it.
        if (!this.level().isClientSide) {
            WanderingTraderVisibility.restoreVisibility((WanderingTrader) (Object) this);
        }
    }
}
