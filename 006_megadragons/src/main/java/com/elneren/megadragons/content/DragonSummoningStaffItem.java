/*
 * Adds five translated tooltip lines in a fixed order and colour; the stack, context and flag are
 * not consulted, so every staff shows the same text.
 */
package com.elneren.megadragons.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Test-only summoning staff; this class only supplies its usage tooltip. */
public final class DragonSummoningStaffItem extends Item {
    public DragonSummoningStaffItem(Properties properties) { super(properties); }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        // Lines are appended after any already in the list, so their order here is the order
        // shown.
        lines.add(Component.translatable("tooltip.megadragons.staff.use").withStyle(ChatFormatting.GOLD));
        lines.add(Component.translatable("tooltip.megadragons.staff.incubator").withStyle(ChatFormatting.AQUA));
        lines.add(Component.translatable("tooltip.megadragons.staff.roost").withStyle(ChatFormatting.GREEN));
        lines.add(Component.translatable("tooltip.megadragons.staff.replay").withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("tooltip.megadragons.staff.test_only").withStyle(ChatFormatting.DARK_RED));
    }
}
