/*
 * Replaces the anvil's experience-level repair with a currency payment whenever GoldRepair accepts
 * the two input stacks. createResult is cut short to show GoldRepair's result and price. mayPickup
 * then allows taking the result only if the player can afford that price, and onTake's experience
 * charge becomes a spend through CurrencyService. Each hook re-checks GoldRepair.accepts on the
 * current inputs, so vanilla behaviour returns as soon as the inputs stop matching. Server-side
 * checks use the real balance through CurrencyService, while the client relies on CoinSlotClient.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.CoinSlotClient;
import com.elneren.megacore.currency.CurrencyService;
import com.elneren.megacore.repair.GoldRepair;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.ItemCombinerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AnvilMenu.class)
public abstract class GoldRepairAnvilMixin extends ItemCombinerMenu {
    /**
     * Holds the price shown in the menu; onTake later charges this stored value rather than
     * recomputing it.
     */
    @Shadow @Final private DataSlot cost;
    @Shadow private String itemName;
    @Shadow public int repairItemCountCost;

    protected GoldRepairAnvilMixin(
            MenuType<?> type, int id, Inventory inventory, ContainerLevelAccess access) {
        super(type, id, inventory, access);
    }

    /**
     * Runs before vanilla createResult. For qualifying inputs it fills the result slot and cost
     * itself and then cancels, so vanilla's own result and cost calculation never runs for them.
     */
    @Inject(method = "createResult", at = @At("HEAD"), cancellable = true)
    private void megacore$repairPreview(CallbackInfo callback) {
        ItemStack left = inputSlots.getItem(0);
        if (!GoldRepair.accepts(left, inputSlots.getItem(1))) return;
        cost.set(GoldRepair.price(left));
        repairItemCountCost = 0;
        resultSlots.setItem(0, GoldRepair.result(left, itemName));
        // Sends the new cost and result slot to the viewing client straight away.
        broadcastChanges();
        callback.cancel();
    }

    /**
     * For qualifying inputs the value set here replaces vanilla's pickup decision; for any other
     * inputs the method returns and vanilla decides.
     */
    @Inject(method = "mayPickup", at = @At("HEAD"), cancellable = true)
    private void megacore$goldGate(
            Player player, boolean onlyGoldMaterialHasPickup,
            CallbackInfoReturnable<Boolean> callback) {
        ItemStack left = inputSlots.getItem(0);
        if (!GoldRepair.accepts(left, inputSlots.getItem(1))) return;
        int price = GoldRepair.price(left);
        // Creative players always pass. Otherwise the server checks the balance through
        // CurrencyService, and the client, which has no ServerPlayer, asks CoinSlotClient.
        boolean paid = player.getAbilities().instabuild
                || (player instanceof ServerPlayer serverPlayer
                ? CurrencyService.canAfford(serverPlayer, price)
                : CoinSlotClient.canAfford(price));
        // On the server the synced cost must also equal the freshly computed price, so a result
        // previewed at an older price cannot be taken; the client skips that comparison. Example:
        // a price of 5, cost 5 and enough coins gives true, while cost 4 gives false.
        callback.setReturnValue(onlyGoldMaterialHasPickup
                && (!(player instanceof ServerPlayer) || cost.get() == price)
                && paid);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicking a gold-repair result is blocked while it may not be
        // picked up; everything else keeps the vanilla behaviour.
        if (index == 2 && GoldRepair.accepts(inputSlots.getItem(0), inputSlots.getItem(1))
                && !getSlot(index).mayPickup(player)) return ItemStack.EMPTY;
        return super.quickMoveStack(player, index);
    }

    /**
     * Replaces only the giveExperienceLevels call inside onTake. Non-gold repairs still pass their
     * value through unchanged, while gold repairs spend cost.get() and give no levels.
     */
    @Redirect(
            method = "onTake",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/player/Player;giveExperienceLevels(I)V"))
    private void megacore$payGold(Player player, int experienceLevels) {
        if (!GoldRepair.accepts(inputSlots.getItem(0), inputSlots.getItem(1))) {
            player.giveExperienceLevels(experienceLevels);
            return;
        }
        // Only the server spends; on the client nothing happens here. A failed spend means the
        // balance no longer covers the cost that mayPickup accepted, and the exception aborts the
        // rest of onTake.
        if (player instanceof ServerPlayer serverPlayer
                && !CurrencyService.trySpend(serverPlayer, cost.get())) {
            throw new IllegalStateException("Anvil gold payment changed after the result-slot gate");
        }
    }
}
