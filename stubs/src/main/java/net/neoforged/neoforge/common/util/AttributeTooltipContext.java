// Stand-in for NeoForge's AttributeTooltipContext: who and how an item's attribute tooltip is built for.
package net.neoforged.neoforge.common.util;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;

public record AttributeTooltipContext(Item.TooltipContext context, Player player, TooltipFlag flag) {
}
