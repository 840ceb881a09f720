/*
 * Hooks the spirit altar block entity so it reports crafting progress and completions through
 * WorkshopProgress and takes its crafting threshold from WorkshopTiming. The altar's speed is
 * locked once per recipe into megamalum$speed and saved with the block. It is reset when crafting
 * stops or finishes or when the recipe changes. Threshold, progress and remaining time therefore
 * use one speed for the whole operation.
 */
package com.elneren.megamalum.mixin;

import com.elneren.megamalum.WorkshopProgress;
import com.elneren.megamalum.WorkshopTiming;
import com.sammy.malum.common.block.curiosities.spirit_altar.SpiritAltarBlockEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SpiritAltarBlockEntity.class, remap = false)
public abstract class AltarProgressMixin {
    /**
     * Puts 1 in place of the 0.2f literal in craft; the injection fails if no such literal exists.
     */
    @ModifyConstant(method = "craft", constant = @Constant(floatValue = 0.2f), require = 1)
    private float megamalum$clearOutputWarmth(float original) { return 1; }

    /**
     * NaN means no speed is locked yet; megamalum$recipe records which recipe the locked speed
     * belongs to.
     */
    @Unique private float megamalum$speed = Float.NaN;
    @Unique private Object megamalum$recipe;
    @Inject(method = "saveAdditional", at = @At("TAIL"))
    private void saveSpeed(CompoundTag tag, HolderLookup.Provider provider, CallbackInfo ci) {
        // Only a locked speed is saved, so reloading during a craft keeps the same threshold.
        if (Float.isFinite(megamalum$speed)) tag.putFloat("megamalum.work_speed", megamalum$speed);
    }
    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void loadSpeed(CompoundTag tag, HolderLookup.Provider provider, CallbackInfo ci) {
        megamalum$speed = tag.contains("megamalum.work_speed") ? tag.getFloat("megamalum.work_speed") : Float.NaN;
        // The recipe is forgotten on load, so the first tick after a reload binds it again without
        // discarding the restored speed.
        megamalum$recipe = null;
    }
    @ModifyConstant(method = "serverTick", constant = @Constant(floatValue = 300f))
    private float megamalum$wholeOperation(float original) {
        SpiritAltarBlockEntity altar = (SpiritAltarBlockEntity)(Object)this;
        // A recipe different from last tick's discards the locked speed.
        if (megamalum$recipe != null && megamalum$recipe != altar.recipe) megamalum$speed = Float.NaN;
        megamalum$recipe = altar.recipe;
        // The speed locks at the altar's current speed, with a floor of 0.1.
        if (!Float.isFinite(megamalum$speed)) megamalum$speed = Math.max(0.1f, altar.speed);
        int extras = altar.recipe == null ? 0 : altar.recipe.extraInputs.size();
        // Replaces the 300f constant in serverTick with the WorkshopTiming threshold for the
        // locked speed, multiplied by the altar's current speed.
        return WorkshopTiming.altarThreshold(extras, megamalum$speed) * altar.speed;
    }

    @Inject(method = "serverTick", at = @At("TAIL"), require = 1)
    private void megamalum$progress(ServerLevel level, CallbackInfo ci) {
        SpiritAltarBlockEntity altar = (SpiritAltarBlockEntity)(Object)this;
        boolean active = altar.isCrafting && altar.recipe != null;
        // Falls back to the live altar speed when no speed is locked.
        float progress = active ? WorkshopProgress.altar(altar, Float.isFinite(megamalum$speed) ? megamalum$speed : altar.speed) : 0;
        int total = active ? WorkshopTiming.altarTicks(altar.recipe.extraInputs.size(), Float.isFinite(megamalum$speed) ? megamalum$speed : altar.speed) : 0;
        var result = active ? altar.recipe.result : ItemStack.EMPTY;
        // The state is working while crafting, otherwise altar_empty or altar_recipe depending on
        // slot 0. Remaining time is total ticks times the unfinished part, so 200 ticks at 0.25
        // progress gives 150.
        WorkshopProgress.observe(level, altar, active ? "working" : altar.inventory.getStackInSlot(0).isEmpty()
            ? "altar_empty" : "altar_recipe", active, progress, total * (1 - progress),
            result, altar.getItemPos(), active ? result.getItem().toString() : "idle");
        // Unlocks the speed when idle so the next craft captures a fresh one.
        if (!active) megamalum$speed = Float.NaN;
    }

    @Unique private ItemStack megamalum$output = ItemStack.EMPTY;
    @Inject(method = "craft", at = @At("HEAD"))
    private void rememberOutput(ServerLevel level, CallbackInfo ci) {
        SpiritAltarBlockEntity d = (SpiritAltarBlockEntity)(Object)this;
        // The result is copied at the head of craft, so completion still has the item if craft
        // changes or clears the recipe.
        megamalum$output = d.recipe == null ? ItemStack.EMPTY : d.recipe.result.copy();
    }

    @Inject(method = "craft", at = @At("TAIL"), require = 1)
    private void megamalum$finished(ServerLevel level, CallbackInfo ci) {
        SpiritAltarBlockEntity altar = (SpiritAltarBlockEntity)(Object)this;
        WorkshopProgress.complete(level, altar, megamalum$output, altar.getItemPos());
        megamalum$speed = Float.NaN;
    }
}
