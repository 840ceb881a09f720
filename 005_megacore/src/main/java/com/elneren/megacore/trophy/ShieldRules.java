package com.elneren.megacore.trophy;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.neoforged.neoforge.common.ItemAbilities;

/** Shields are disabled: shield items cannot be used, and no item's shield block applies. */
public final class ShieldRules {
    private ShieldRules() {
    }

    /** Shield items themselves; their use is cancelled. */
    public static boolean isDisabledItem(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.getItem() instanceof ShieldItem;
    }

    /** Any item that could block like a shield; its blocks are zeroed. */
    public static boolean hasShieldDefense(ItemStack stack) {
        return isDisabledItem(stack) || (stack != null && !stack.isEmpty() && stack.canPerformAction(ItemAbilities.SHIELD_BLOCK));
    }
}
