/*
 * Shortens the repair pylon cycle by replacing the 600 constant in serverTick with 40 and the
 * second 40 constant with 20. Each tick it reports the pylon's state and progress on a 60-tick
 * scale to WorkshopProgress. When completeRepair returns, it reports the stack in the target's
 * first slot as done.
 */
package com.elneren.megamalum.mixin;

import com.elneren.megamalum.WorkshopProgress;
import com.sammy.malum.common.block.curiosities.repair_pylon.RepairPylonCoreBlockEntity;
import com.sammy.malum.common.block.storage.IMalumSpecialItemAccessPoint;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RepairPylonCoreBlockEntity.class, remap = false)
public abstract class RepairProgressMixin {
    /**
     * This matches every literal 600 in serverTick.
     */
    @ModifyConstant(method = "serverTick", constant = @Constant(intValue = 600))
    private int charge(int original) { return 40; }

    /**
     * Ordinal 1 replaces only the second literal 40; the first keeps its value.
     */
    @ModifyConstant(method = "serverTick", constant = @Constant(intValue = 40, ordinal = 1))
    private int finishTime(int original) { return 20; }

    @Inject(method = "serverTick", at = @At("TAIL"))
    private void progress(ServerLevel level, CallbackInfo callback) {
        var pylon = (RepairPylonCoreBlockEntity) (Object) this;
        boolean charging = pylon.state == RepairPylonCoreBlockEntity.RepairPylonState.CHARGING;
        boolean repairing = pylon.state == RepairPylonCoreBlockEntity.RepairPylonState.REPAIRING;
        boolean working = charging || repairing;
        ItemStack item = ItemStack.EMPTY;
        // The chunk check runs first, so the block entity lookup only happens for loaded
        // positions. Without a matching access point the item stays EMPTY.
        if (pylon.repairTargetPosition != null && level.hasChunkAt(pylon.repairTargetPosition) && level.getBlockEntity(pylon.repairTargetPosition) instanceof IMalumSpecialItemAccessPoint access) {
            item = access.getSuppliedInventory().getStackInSlot(0);
        }
        // Charging counts the timer from 0, while repairing adds 40 ahead of it. For example,
        // repairing with timer 5 gives elapsed 45, so 15 of 60 remain.
        int elapsed = working ? (repairing ? 40 : 0) + pylon.timer : 0;
        int required = 60;
        // When idle, the detail key tells whether the pylon lacks a recipe or only a target.
        WorkshopProgress.observe(level, pylon, working ? "repairing" : pylon.recipe == null ? "repair_recipe" : "repair_target",
                working, WorkshopProgress.fraction(elapsed, required), working ? required - elapsed : 0F,
                item, pylon.getItemPos(), item.isEmpty() ? "idle" : item.getItem().toString());
    }

    @Inject(method = "completeRepair", at = @At("TAIL"))
    private void finish(ServerLevel level, IMalumSpecialItemAccessPoint access, CallbackInfo callback) {
        var pylon = (RepairPylonCoreBlockEntity) (Object) this;
        // The slot is read after completeRepair has run, so the report shows the stack as it is at
        // that point.
        WorkshopProgress.complete(level, pylon, access.getSuppliedInventory().getStackInSlot(0), pylon.getItemPos());
    }
}
