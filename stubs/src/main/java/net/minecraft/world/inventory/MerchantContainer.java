// Stand-in for Minecraft's MerchantContainer: two payment slots and the result of the active offer.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public class MerchantContainer implements Container {
    private final Merchant merchant;
    private final NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    @Nullable
    private MerchantOffer activeOffer;
    private int selectionHint;

    public MerchantContainer(Merchant merchant) {
        this.merchant = merchant;
    }

    @Override
    public int getContainerSize() { return items.size(); }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) { return items.get(slot); }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = items.get(slot);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        if (slot == 2) return items.set(2, ItemStack.EMPTY).split(stack.getCount());
        ItemStack removed = stack.split(amount);
        if (stack.isEmpty()) items.set(slot, ItemStack.EMPTY);
        updateSellItem();
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        if (slot != 2) updateSellItem();
    }

    @Override
    public void setChanged() {
        updateSellItem();
    }

    @Override
    public boolean stillValid(Player player) { return merchant.getTradingPlayer() == player; }

    @Override
    public void clearContent() {
        for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY);
    }

    /** Picks the offer the payments satisfy (the selected one first) and shows its result. */
    public void updateSellItem() {
        activeOffer = null;
        ItemStack first = items.get(0);
        ItemStack second = items.get(1);
        if (first.isEmpty()) {
            first = second;
            second = ItemStack.EMPTY;
        }
        MerchantOffer found = null;
        if (!first.isEmpty()) {
            MerchantOffers offers = merchant.getOffers();
            if (selectionHint > 0 && selectionHint < offers.size()) { // a selected offer is the only one
                if (satisfied(offers.get(selectionHint), first, second)) found = offers.get(selectionHint);
            } else {
                for (MerchantOffer offer : offers) {
                    if (satisfied(offer, first, second)) {
                        found = offer;
                        break;
                    }
                }
            }
        }
        // An offer that matches but is out of stock leaves no active offer here, and the merchant
        // is never told of the result, whereas Minecraft keeps such an offer active and notifies
        // the merchant of each trade update.
        if (found != null && !found.isOutOfStock()) {
            activeOffer = found;
            items.set(2, found.assemble());
        } else {
            items.set(2, ItemStack.EMPTY);
        }
    }

    private static boolean satisfied(MerchantOffer offer, ItemStack first, ItemStack second) {
        return offer.satisfiedBy(first, second) || offer.satisfiedBy(second, first);
    }

    @Nullable
    public MerchantOffer getActiveOffer() { return activeOffer; }

    public void setSelectionHint(int index) {
        selectionHint = index;
        updateSellItem();
    }
}
