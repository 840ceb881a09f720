// Stand-in for Minecraft's TooltipComponent: non-text content an item adds to its tooltip.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
