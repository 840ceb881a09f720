/*
 * Reports runic workbench progress after each tick on a fixed 20-step scale, and reports the
 * crafted output once craft finishes. The recipe is not stored; it is looked up again from the
 * shadowed input both when each tick is reported and after each craft.
 */
package com.elneren.megamalum.mixin;

import com.elneren.megamalum.WorkshopProgress;
import com.sammy.malum.common.block.curiosities.runic_workbench.RunicWorkbenchBlockEntity;
import com.sammy.malum.common.recipe.RuneworkingRecipe;
import com.sammy.malum.registry.common.recipe.MalumRecipeTypes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import team.lodestar.lodestone.systems.recipe.LodestoneRecipeType;

@Mixin(value = RunicWorkbenchBlockEntity.class, remap = false)
public abstract class RunicProgressMixin {
    @Shadow protected int progress;
    @Shadow protected RuneworkingRecipe.RunicWorkbenchRecipeInput input;

    @Inject(method = "tick", at = @At("TAIL"))
    private void progress(CallbackInfo callback) {
        var bench = (RunicWorkbenchBlockEntity) (Object) this;
        // Nothing is reported on the client side or while the input is null, so an empty bench
        // sends no idle report.
        if (bench.getLevel() instanceof ServerLevel level && input != null) {
            RuneworkingRecipe recipe = (RuneworkingRecipe) LodestoneRecipeType.getRecipe(level, (RecipeType) MalumRecipeTypes.RUNEWORKING.get(), input);
            // With no matching recipe the target is EMPTY, whose item is air, so the toString call
            // below still has an item.
            ItemStack target = recipe == null ? ItemStack.EMPTY : recipe.output;
            // The bench is always reported as working here. Remaining steps are 20 - progress;
            // progress 5 leaves 15.
            WorkshopProgress.observe(level, bench, "working", true,
                    WorkshopProgress.fraction(progress, 20F), 20 - progress,
                    target, bench.getItemPos(), target.getItem().toString());
        }
    }

    @Inject(method = "craft", at = @At("TAIL"))
    private void finished(ServerLevel level, CallbackInfo callback) {
        var bench = (RunicWorkbenchBlockEntity) (Object) this;
        // The lookup uses the input as it stands after craft has run. If no recipe matches then,
        // no completion is reported.
        RuneworkingRecipe recipe = input == null ? null : (RuneworkingRecipe) LodestoneRecipeType.getRecipe(level, (RecipeType) MalumRecipeTypes.RUNEWORKING.get(), input);
        if (recipe != null) WorkshopProgress.complete(level, bench, recipe.output, bench.getItemPos());
    }
}
