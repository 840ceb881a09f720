// Stand-in for Minecraft's DyedItemColor component: a dyed item's RGB colour.
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

public record DyedItemColor(int rgb, boolean showInTooltip) {
    /** The stack's dye colour (opaque), or the given default when undyed. */
    public static int getOrDefault(ItemStack stack, int defaultColor) {
        DyedItemColor color = stack.get(DataComponents.DYED_COLOR);
        return color == null ? defaultColor : net.minecraft.util.FastColor.ARGB32.opaque(color.rgb());
    }
}
