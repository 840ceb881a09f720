/*
 * Changes soul brazier binding so progress stays near zero until a sacrifice target is present,
 * and reports progress and completion through WorkshopProgress. megamalum$waiting marks an active
 * brazier that has no sacrificed targets yet. When targets appear, progress is zeroed once, so
 * binding time counts from that moment. The flag is set when binding begins and rebuilt from block
 * state on load.
 */
package com.elneren.megamalum.mixin;

import com.elneren.megamalum.WorkshopProgress;
import com.sammy.malum.common.block.curiosities.soul_brazier.SoulBrazierBlockEntity;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SoulBrazierBlockEntity.class, remap = false)
public abstract class BrazierProgressMixin {
    @Unique private ItemStack megamalum$output = ItemStack.EMPTY;
    @Unique private boolean megamalum$waiting;

    @Inject(method = "beginSoulbinding", at = @At("HEAD"), require = 1)
    private void megamalum$freshBinding(ServerLevel level, SoulBrazierBlockEntity.BrazierState state, CallbackInfo ci) {
        ((SoulBrazierBlockEntity)(Object)this).progress = 0;
        megamalum$waiting = true;
    }

    @Inject(method = "loadAdditional", at = @At("TAIL"), require = 1)
    private void megamalum$resumeConsent(CompoundTag tag, HolderLookup.Provider provider, CallbackInfo ci) {
        SoulBrazierBlockEntity device = (SoulBrazierBlockEntity)(Object)this;
        // Waiting is not saved, so it is rebuilt from state: active with no targets.
        megamalum$waiting = device.isActive() && device.sacrificedTargets.isEmpty();
    }

    @Inject(method = "completeSoulBinding", at = @At("HEAD"))
    private void rememberOutput(ServerLevel level, List<LivingEntity> targets, CallbackInfo ci) {
        SoulBrazierBlockEntity d = (SoulBrazierBlockEntity)(Object)this;
        // Captured at the head of completeSoulBinding for the completion report.
        megamalum$output = d.recipe == null ? ItemStack.EMPTY : d.recipe.result.createDefaultStack();
    }

    @ModifyConstant(method = "serverTick", constant = @Constant(intValue = 600))
    private int duration(int original) {
        // The 600 constant in serverTick becomes 99.
        return 99;
    }

    @Inject(method = "serverTick", at = @At("HEAD"))
    private void waitForConsent(ServerLevel level, CallbackInfo ci) {
        SoulBrazierBlockEntity device = (SoulBrazierBlockEntity)(Object)this;
        if (device.isActive() && device.sacrificedTargets.isEmpty()) {
            // While waiting, progress wraps back to 0 on reaching 20, so it keeps cycling below 20
            // and never advances the binding.
            if (device.progress >= 20) device.progress = 0;
            megamalum$waiting = true;
        } else if (device.isActive() && megamalum$waiting) {
            device.progress = 0;
            megamalum$waiting = false;
        }
    }

    @Inject(method = "serverTick", at = @At("TAIL"))
    private void progress(ServerLevel level, CallbackInfo ci) {
        SoulBrazierBlockEntity d = (SoulBrazierBlockEntity)(Object)this;
        // Targets added during this tick also restart progress, without waiting for the head check
        // on the next tick.
        if (megamalum$waiting && !d.sacrificedTargets.isEmpty()) {
            d.progress = 0;
            megamalum$waiting = false;
        }
        boolean running = d.isActive() && !d.sacrificedTargets.isEmpty();
        // binding with targets, blood_confirmation while active without them, brazier_ether when a
        // recipe is set but binding is inactive, brazier_recipe otherwise.
        String state = running ? "binding" : d.isActive() ? "blood_confirmation" : d.recipe != null
            ? "brazier_ether" : "brazier_recipe";
        var result = d.recipe == null ? ItemStack.EMPTY : d.recipe.result.createDefaultStack();
        // Progress is measured against 100, with remaining ticks of 100 - progress, so progress 40
        // leaves 60.
        WorkshopProgress.observe(level, d, state, running, running ? WorkshopProgress.fraction(d.progress, 100f) : 0,
            running ? 100 - d.progress : 0, result, d.getItemPos(), d.recipe == null ? "idle" : d.recipe.result.getRegistryName().toString());
    }

    @Inject(method = "completeSoulBinding", at = @At("TAIL"))
    private void finish(ServerLevel level, List<LivingEntity> targets, CallbackInfo ci) {
        SoulBrazierBlockEntity d = (SoulBrazierBlockEntity)(Object)this;
        WorkshopProgress.complete(level, d, megamalum$output, d.getItemPos());
    }
}
