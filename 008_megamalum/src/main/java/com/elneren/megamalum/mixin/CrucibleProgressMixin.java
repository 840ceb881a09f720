/*
 * Hooks the spirit crucible core so each recipe runs at one focusing speed, sampled once and then
 * held, and so the progress writes inside craft always store zero. Each server tick also reports
 * the crucible's state to WorkshopProgress, and each craft reports a completion. megamalum$speed
 * is shared by every hook, and NaN means the speed has not been sampled yet. The speed redirect
 * fills it in, the save and load hooks persist it, and both the idle path of the tick hook and the
 * end of craft clear it. The head of craft copies the output so the completion report has a stack
 * to show.
 */
package com.elneren.megamalum.mixin;

import com.elneren.megamalum.WorkshopProgress;
import com.sammy.malum.common.block.curiosities.spirit_crucible.SpiritCrucibleCoreBlockEntity;
import com.sammy.malum.common.recipe.SpiritFocusingRecipe;
import com.sammy.malum.core.systems.artifice.ArtificeAttributeData;
import com.sammy.malum.core.systems.artifice.ArtificeAttributeValue;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SpiritCrucibleCoreBlockEntity.class, remap = false)
public abstract class CrucibleProgressMixin {
    /**
     * NaN means no speed sampled yet; a finite value is the speed fixed for the current recipe.
     * Only finite values are ever saved.
     */
    @Unique private float megamalum$speed = Float.NaN;
    /**
     * This is the recipe seen at the last speed lookup, compared by identity to notice a recipe
     * change.
     */
    @Unique private Object megamalum$recipe;

    /**
     * Exactly two writes to progress in craft are replaced, and the injection fails if the count
     * differs. The value craft would have stored (nativeProgress) is ignored.
     */
    @Redirect(method = "craft", require = 2, allow = 2, at = @At(value = "FIELD", target = "Lcom/sammy/malum/common/block/curiosities/spirit_crucible/SpiritCrucibleCoreBlockEntity;progress:F", opcode = 181))
    private void megamalum$resetOutputProgress(SpiritCrucibleCoreBlockEntity device, float nativeProgress) {
        device.progress = 0;
    }

    @Inject(method = "saveAdditional", at = @At("TAIL"))
    private void saveSpeed(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo callback) {
        // The key is left out while speed is NaN, so loading that tag restores NaN.
        if (Float.isFinite(megamalum$speed)) tag.putFloat("megamalum.work_speed", megamalum$speed);
    }

    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void loadSpeed(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo callback) {
        megamalum$speed = tag.contains("megamalum.work_speed") ? tag.getFloat("megamalum.work_speed") : Float.NaN;
        // Clearing the recipe makes the first lookup after loading adopt the current recipe
        // without discarding the loaded speed.
        megamalum$recipe = null;
    }

    @Redirect(method = "serverTick", at = @At(value = "INVOKE", target = "Lcom/sammy/malum/core/systems/artifice/ArtificeAttributeValue;getValue(Lcom/sammy/malum/core/systems/artifice/ArtificeAttributeData;)F"))
    private float megamalum$fixedSpeed(ArtificeAttributeValue value, ArtificeAttributeData attributes) {
        SpiritFocusingRecipe recipe = ((SpiritCrucibleCoreBlockEntity) (Object) this).recipe;
        // A previous recipe of null, as on the first tick or after loading, keeps the speed. Any
        // other recipe object invalidates it.
        if (megamalum$recipe != null && megamalum$recipe != recipe) megamalum$speed = Float.NaN;
        megamalum$recipe = recipe;
        // The floor keeps the speed positive, so the remaining-time division in the tick hook
        // stays finite. For example, an attribute value of 0 becomes 0.01.
        if (!Float.isFinite(megamalum$speed)) megamalum$speed = Math.max(0.01F, value.getValue(attributes));
        return megamalum$speed;
    }

    @Inject(method = "serverTick", at = @At("TAIL"), require = 1)
    private void megamalum$progress(ServerLevel level, CallbackInfo callback) {
        var crucible = (SpiritCrucibleCoreBlockEntity) (Object) this;
        // Both conditions are required so recipe.time and recipe.output are never read from a null
        // recipe.
        boolean working = crucible.isCrafting && crucible.recipe != null;
        float progress = working ? WorkshopProgress.fraction(crucible.progress, crucible.recipe.time) : 0F;
        ItemStack current = working ? crucible.recipe.output : ItemStack.EMPTY;
        // Remaining time is (time - progress) / speed; time 300, progress 100 and speed 2 give
        // 100. An unsampled speed divides by 1.
        WorkshopProgress.observe(level, crucible, working ? "working" : "crucible_recipe",
                working, progress, working ? (crucible.recipe.time - crucible.progress) / (Float.isFinite(megamalum$speed) ? megamalum$speed : 1F) : 0F,
                current, crucible.getItemPos(0F), working ? current.getItem().toString() : "idle");
        // An idle crucible drops its speed, so the next recipe samples it again.
        if (!working) megamalum$speed = Float.NaN;
    }

    @Unique private ItemStack megamalum$output = ItemStack.EMPTY;

    @Inject(method = "craft", at = @At("HEAD"))
    private void rememberOutput(ServerLevel level, CallbackInfo callback) {
        var crucible = (SpiritCrucibleCoreBlockEntity) (Object) this;
        // The output is captured at the head of craft so the completion report uses the recipe
        // that was crafted.
        megamalum$output = crucible.recipe == null ? ItemStack.EMPTY : crucible.recipe.output.copy();
    }

    @Inject(method = "craft", at = @At("TAIL"), require = 1)
    private void megamalum$finished(ServerLevel level, CallbackInfo callback) {
        var crucible = (SpiritCrucibleCoreBlockEntity) (Object) this;
        WorkshopProgress.complete(level, crucible, megamalum$output, crucible.getItemPos(0F));
        megamalum$speed = Float.NaN;
    }
}
