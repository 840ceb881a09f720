// Stand-in for Minecraft's MerchantMenu: payment slots 0-1, result slot 2, player inventory 3-38.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public class MerchantMenu extends AbstractContainerMenu {
    private static final int INVENTORY_START = 3;
    private static final int INVENTORY_END = 39;
    private final Merchant trader;
    private final MerchantContainer tradeContainer;

    public MerchantMenu(int containerId, Inventory inventory, Merchant trader) {
        super(null, containerId);
        this.trader = trader;
        this.tradeContainer = new MerchantContainer(trader);
        addSlot(new Slot(tradeContainer, 0, 136, 37));
        addSlot(new Slot(tradeContainer, 1, 162, 37));
        addSlot(new MerchantResultSlot(inventory.player, trader, tradeContainer, 2, 220, 37));
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                addSlot(new Slot(inventory, column + row * 9 + 9, 108 + column * 18, 84 + row * 18));
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, 108 + column * 18, 142));
    }

    public MerchantOffers getOffers() { return trader.getOffers(); }

    public void setSelectionHint(int index) { tradeContainer.setSelectionHint(index); }

    @Override
    public boolean stillValid(Player player) { return trader.getTradingPlayer() == player; }

    /** Returns what lies in the payment slots, then fills them for the selected offer from the inventory. */
    public void tryMoveItems(int selected) {
        MerchantOffers offers = getOffers();
        if (selected < 0 || selected >= offers.size()) return;
        for (int slot = 0; slot < 2; slot++) {
            ItemStack stack = tradeContainer.getItem(slot);
            if (!stack.isEmpty()) {
                moveItemStackTo(stack, INVENTORY_START, INVENTORY_END, true);
                tradeContainer.setItem(slot, stack.isEmpty() ? ItemStack.EMPTY : stack);
            }
        }
        if (tradeContainer.getItem(0).isEmpty() && tradeContainer.getItem(1).isEmpty()) {
            MerchantOffer offer = offers.get(selected);
            moveFromInventoryToPaymentSlot(0, offer.getItemCostA());
            offer.getItemCostB().ifPresent(cost -> moveFromInventoryToPaymentSlot(1, cost));
        }
    }

    private void moveFromInventoryToPaymentSlot(int paymentSlot, ItemCost cost) {
        for (int index = INVENTORY_START; index < INVENTORY_END; index++) {
            ItemStack stack = slots.get(index).getItem();
            if (stack.isEmpty() || !cost.test(stack)) continue;
            ItemStack current = tradeContainer.getItem(paymentSlot);
            if (!current.isEmpty() && !ItemStack.isSameItemSameComponents(current, stack)) return;
            int room = stack.getMaxStackSize() - current.getCount();
            if (room <= 0) return;
            ItemStack moved = stack.split(Math.min(room, stack.getCount()));
            moved.grow(current.getCount());
            tradeContainer.setItem(paymentSlot, moved);
            slots.get(index).setChanged();
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (index == 2) {
            ItemStack taken = tradeContainer.removeItem(2, stack.getCount());
            // When the result has no room in slots 3 to 38, the trade still goes through here and
            // the rest is placed through placeItemBackInInventory, whereas Minecraft returns empty
            // and leaves the trade undone.
            if (!moveItemStackTo(taken, INVENTORY_START, INVENTORY_END, true) && !taken.isEmpty()) {
                player.getInventory().placeItemBackInInventory(taken);
            }
            slot.onTake(player, original);
            return original;
        }
        if (index < 2) {
            if (!moveItemStackTo(stack, INVENTORY_START, INVENTORY_END, false)) return ItemStack.EMPTY;
        } else if (index < 30) {
            if (!moveItemStackTo(stack, 30, INVENTORY_END, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, INVENTORY_START, 30, false)) {
            return ItemStack.EMPTY;
        }
        slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
        return stack.getCount() == original.getCount() ? ItemStack.EMPTY : original;
    }

    /** Closing ends the trade and hands the payments back to the player. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        trader.setTradingPlayer(null);
        // Payments go back to the inventory on either side and even for a dead player, whereas
        // Minecraft returns them only on the server and drops them when the player is dead or
        // gone.
        for (int slot = 0; slot < 2; slot++) {
            ItemStack stack = tradeContainer.removeItemNoUpdate(slot);
            if (!stack.isEmpty()) player.getInventory().placeItemBackInInventory(stack);
        }
        tradeContainer.setItem(2, ItemStack.EMPTY);
    }
}
