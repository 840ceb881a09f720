/*
 * Hands quiver contents to the tooltip renderer as unmodifiable copies, isolated from later quiver
 * edits.
 */
package com.elneren.megacore.archery;

import java.util.List;

import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

public record QuiverTooltip(List<ItemStack> items) implements TooltipComponent {
    public QuiverTooltip {
        items = items.stream().map(ItemStack::copy).toList();
    }
}
