package com.elneren.megacore.repair;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringUtil;
import net.minecraft.world.item.ItemStack;

/** Rules for repairing damaged items with gold coins. */
public final class GoldRepair {
    public static final int DURABILITY_PER_COIN = 100;

    private GoldRepair() {
    }

    /**
     * The right slot must be empty, and the left item must be damageable and actually damaged.
     */
    public static boolean accepts(ItemStack left, ItemStack right) {
        return right.isEmpty()
                && !left.isEmpty()
                && left.isDamageableItem()
                && left.getDamageValue() > 0;
    }

    /** Coins needed for the whole stack, rounded up per item; clamped to the int range. */
    public static int price(ItemStack input) {
        // A price of 0 means the input cannot be repaired.
        if (!accepts(input, ItemStack.EMPTY)) {
            return 0;
        }
        // Ceiling division per item, times the stack count, computed in long and capped at
        // Integer.MAX_VALUE. Damage 250 gives (250 + 99) / 100 = 3 coins per item, so a count of 2
        // costs 6.
        return (int)
                Math.min(
                        Integer.MAX_VALUE,
                        ((long) input.getDamageValue() + DURABILITY_PER_COIN - 1L)
                                / DURABILITY_PER_COIN
                                * input.getCount());
    }

    /**
     * Vanilla anvil contract: blank resets, equal text is a no-op, different text sets.
     *
     * @return a fully repaired copy of the input with the requested name applied
     */
    public static ItemStack result(ItemStack input, String requestedName) {
        ItemStack output = input.copy();
        // Repair always happens; the name only changes the name.
        output.setDamageValue(0);
        // A null name leaves any copied custom name as it is. Text equal to the displayed name
        // adds no custom name.
        if (requestedName != null) {
            if (StringUtil.isBlank(requestedName)) {
                output.remove(DataComponents.CUSTOM_NAME);
            } else if (!requestedName.equals(input.getHoverName().getString())) {
                output.set(DataComponents.CUSTOM_NAME, Component.literal(requestedName));
            }
        }
        return output;
    }
}
