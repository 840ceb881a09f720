/*
 * Adds the enhancement level to an item's tooltip. `register` puts `onItemTooltip` on the game
 * event bus. For an enhanceable stack with a level above 0, the first tooltip line is replaced by
 * a copy with a " +level" suffix, coloured by level band.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.enhancement.EnhancementService;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public final class EnhancementClientEvents {
    private EnhancementClientEvents() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(EnhancementClientEvents::onItemTooltip);
    }

    private static void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        // `appendLevelSuffix` reads and replaces index 0, so an empty tooltip must be skipped.
        if (event.getToolTip().isEmpty()) {
            return;
        }

        boolean enhanceable = EnhancementService.isEnhanceable(stack);
        // The level is only looked up for enhanceable stacks; anything else counts as 0.
        int level = enhanceable ? EnhancementService.getLevel(stack) : 0;
        if (enhanceable && level > 0) {
            appendLevelSuffix(event, level);
        }
    }

    private static void appendLevelSuffix(ItemTooltipEvent event, int level) {
        // Level 7 gives " +7" in green. At 20 and above a star is added, for example " +20 ★" in
        // gold.
        MutableComponent suffix = Component.literal(" +" + level + (level >= 20 ? " \u2605" : ""))
                .withStyle(levelColor(level));
        // The first line is copied before appending, so the shared name component is not changed,
        // and `set(0)` puts the copy back in its place.
        event.getToolTip().set(0, event.getToolTip().getFirst().copy().append(suffix));
    }

    private static ItemStack carriedStack() {
        return Minecraft.getInstance().screen instanceof AbstractContainerScreen<?> screen
                ? screen.getMenu().getCarried() : ItemStack.EMPTY;
    }

    private static String formatPercent(double value) {
        long rounded = Math.round(value);
        return Math.abs(value - rounded) < 0.0001D ? Long.toString(rounded) : Double.toString(value);
    }

    /**
     * Bands: 0–4 gray, 5–9 green, 10–14 aqua, 15–19 light purple, 20+ gold.
     */
    private static ChatFormatting levelColor(int level) {
        if (level >= 20) {
            return ChatFormatting.GOLD;
        }
        if (level >= 15) {
            return ChatFormatting.LIGHT_PURPLE;
        }
        if (level >= 10) {
            return ChatFormatting.AQUA;
        }
        if (level >= 5) {
            return ChatFormatting.GREEN;
        }
        return ChatFormatting.GRAY;
    }
}
