// Stand-in for Minecraft's MerchantResultSlot: taking the result pays for the active offer.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;

public class MerchantResultSlot extends Slot {
    private final MerchantContainer slots;
    private final Merchant merchant;

    public MerchantResultSlot(Player player, Merchant merchant, MerchantContainer slots, int slot, int x, int y) {
        super(slots, slot, x, y);
        this.merchant = merchant;
        this.slots = slots;
    }

    @Override
    public boolean mayPlace(ItemStack stack) { return false; }

    /**
     * Unlike Minecraft, taking a trade here awards no trade statistic and does not update the
     * merchant's experience.
     */
    @Override
    public void onTake(Player taker, ItemStack stack) {
        MerchantOffer offer = slots.getActiveOffer();
        if (offer != null) {
            ItemStack first = slots.getItem(0);
            ItemStack second = slots.getItem(1);
            if (offer.take(first, second) || offer.take(second, first)) {
                merchant.notifyTrade(offer);
                slots.setItem(0, first.isEmpty() ? ItemStack.EMPTY : first);
                slots.setItem(1, second.isEmpty() ? ItemStack.EMPTY : second);
            }
        }
        setChanged();
    }
}
