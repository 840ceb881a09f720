/*
 * Hooks Malum's void conduit block entity so that each processed item and each server tick report
 * to WorkshopProgress. At the head of processItem it looks up the void favor recipe for the last
 * eaten item and stores a copy of its result. The tail of processItem then hands that result to
 * WorkshopProgress.complete. While items are eaten, each tick reports progress against a fixed
 * 40-tick total. It also cuts the start delay to 40, removes the gap between queued items, and
 * rewinds progress on load when a saved flag is set.
 */
package com.elneren.megamalum.mixin;

import com.elneren.megamalum.WorkshopProgress;
import com.sammy.malum.common.block.curiosities.weeping_well.VoidConduitBlockEntity;
import com.sammy.malum.common.recipe.VoidFavorRecipe;
import com.sammy.malum.registry.common.recipe.MalumRecipeTypes;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import team.lodestar.lodestone.systems.recipe.LodestoneRecipeType;

@Mixin(value = VoidConduitBlockEntity.class, remap = false)
public abstract class WellProgressMixin {
    /**
     * Written at the head of processItem and read at its tail, so complete receives the result for
     * the item that was last in eatenItems before processing began.
     */
    @Unique private ItemStack megamalum$output = ItemStack.EMPTY;

    @Inject(method = "processItem", at = @At("HEAD"))
    private void rememberOutput(ServerLevel level, CallbackInfo ci) {
        VoidConduitBlockEntity conduit = (VoidConduitBlockEntity) (Object) this;
        // With nothing eaten there is no recipe to look up; clearing the field keeps an earlier
        // item's result from being reported again.
        if (conduit.eatenItems.isEmpty()) {
            megamalum$output = ItemStack.EMPTY;
            return;
        }
        VoidFavorRecipe recipe = (VoidFavorRecipe) (Object) LodestoneRecipeType.getRecipe(level,
                (RecipeType) MalumRecipeTypes.VOID_FAVOR.get(), new SingleRecipeInput(conduit.eatenItems.getLast()));
        // Stays EMPTY when no recipe matches, and the copy keeps the stored stack apart from the
        // recipe's own result.
        megamalum$output = recipe == null ? ItemStack.EMPTY : recipe.result.copy();
    }

    // A saved queued operation resumes 20 ticks earlier
    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void loadQueue(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        if (tag.getBoolean("megamalum.queued_operation")) {
            VoidConduitBlockEntity conduit = (VoidConduitBlockEntity) (Object) this;
            // Clamped at zero, so a progress of 15 becomes 0 rather than -5.
            conduit.progress = Math.max(0, conduit.progress - 20);
        }
    }

    // Shortens the delay before the first item is processed
    @ModifyConstant(method = "serverTick", constant = @Constant(intValue = 80))
    private int first(int original) {
        return 40;
    }

    // Removes the extra delay between queued items
    @ModifyConstant(method = "processItem", constant = @Constant(intValue = 60))
    private int queued(int original) {
        return 0;
    }

    @Inject(method = "processItem", at = @At("TAIL"))
    private void processed(ServerLevel level, CallbackInfo ci) {
        VoidConduitBlockEntity conduit = (VoidConduitBlockEntity) (Object) this;
        // The result is reported at a point one block above the conduit's center.
        WorkshopProgress.complete(level, conduit, megamalum$output, conduit.getBlockPos().getCenter().add(0, 1, 0));
    }

    @Inject(method = "serverTick", at = @At("TAIL"))
    private void progress(ServerLevel level, CallbackInfo ci) {
        VoidConduitBlockEntity conduit = (VoidConduitBlockEntity) (Object) this;
        boolean running = !conduit.eatenItems.isEmpty();
        if (!running) {
            return;
        }
        ItemStack input = conduit.eatenItems.getLast();
        VoidFavorRecipe recipe = (VoidFavorRecipe) (Object) LodestoneRecipeType.getRecipe(level,
                (RecipeType) MalumRecipeTypes.VOID_FAVOR.get(), new SingleRecipeInput(input));
        ItemStack output = recipe == null ? ItemStack.EMPTY : recipe.result;
        int total = 40;
        // With progress 10 this passes fraction(10, 40) and 30 remaining ticks to observe.
        int elapsed = conduit.progress;
        WorkshopProgress.observe(level, conduit, "well", running, WorkshopProgress.fraction(elapsed, total),
                total - conduit.progress, output, conduit.getBlockPos().getCenter().add(0, 1, 0), input.getItem().toString());
    }
}
