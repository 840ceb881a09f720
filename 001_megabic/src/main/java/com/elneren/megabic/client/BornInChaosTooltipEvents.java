/*
 * Adds extra translated, coloured tooltip lines to four items from the born_in_chaos_v1 namespace.
 * `register` attaches `onItemTooltip` to the NeoForge game bus. For each tooltip, the handler
 * looks up the hovered item's registry id and returns early for any other namespace. Otherwise it
 * dispatches on the id's path to one append method, which adds its fixed translation keys through
 * `add`. The lines go after whatever the tooltip already holds, in the order the keys are written.
 */
package com.elneren.megabic.client;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public final class BornInChaosTooltipEvents {
    private static final String BORN_IN_CHAOS = "born_in_chaos_v1";

    private BornInChaosTooltipEvents() {
    }

    /**
     * Each call adds another listener, so calling this more than once would append every line once
     * per call.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(BornInChaosTooltipEvents::onItemTooltip);
    }

    private static void onItemTooltip(ItemTooltipEvent event) {
        // The namespace and path are taken from the item's registry key, so only the item type
        // matters; stack data such as NBT or count never changes the lines.
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem());
        if (!BORN_IN_CHAOS.equals(itemId.getNamespace())) {
            return;
        }

        // Any path not listed falls into the empty default branch and leaves the tooltip
        // untouched, for example another item of the same mod.
        switch (itemId.getPath()) {
            case "bonescaller_staff" -> appendStaffTooltip(event);
            case "hound_trap" -> appendHoundTrapTooltip(event);
            case "death_totem" -> appendDeathTotemTooltip(event);
            case "dark_metal_nugget" -> appendDarkMetalNuggetTooltip(event);
            default -> {
            }
        }
    }

    private static void appendStaffTooltip(ItemTooltipEvent event) {
        add(event, "tooltip.megabic.bonescaller_staff.use", ChatFormatting.GRAY);
        add(event, "tooltip.megabic.bonescaller_staff.base", ChatFormatting.DARK_GRAY);
        add(event, "tooltip.megabic.bonescaller_staff.nightmare", ChatFormatting.DARK_PURPLE);
        add(event, "tooltip.megabic.bonescaller_staff.sombrero", ChatFormatting.DARK_AQUA);
    }

    private static void appendHoundTrapTooltip(ItemTooltipEvent event) {
        add(event, "tooltip.megabic.hound_trap.use", ChatFormatting.GRAY);
        add(event, "tooltip.megabic.hound_trap.damage", ChatFormatting.DARK_GREEN);
        add(event, "tooltip.megabic.hound_trap.owner_warning", ChatFormatting.RED);
        add(event, "tooltip.megabic.hound_trap.reset", ChatFormatting.DARK_GRAY);
    }

    private static void appendDeathTotemTooltip(ItemTooltipEvent event) {
        add(event, "tooltip.megabic.death_totem.use", ChatFormatting.GRAY);
        add(event, "tooltip.megabic.death_totem.result", ChatFormatting.DARK_GREEN);
        add(event, "tooltip.megabic.death_totem.depletion", ChatFormatting.RED);
        add(event, "tooltip.megabic.death_totem.nightmare", ChatFormatting.DARK_PURPLE);
    }

    private static void appendDarkMetalNuggetTooltip(ItemTooltipEvent event) {
        add(event, "tooltip.megabic.dark_metal_nugget.piece", ChatFormatting.GRAY);
        add(event, "tooltip.megabic.dark_metal_nugget.ingot", ChatFormatting.DARK_GRAY);
        add(event, "tooltip.megabic.dark_metal_nugget.sources", ChatFormatting.DARK_AQUA);
    }

    /**
     * Translatable components resolve the key against the active language file when rendered, so
     * an absent key shows as the raw key text; `withStyle` sets only the colour.
     */
    private static void add(ItemTooltipEvent event, String key, ChatFormatting color) {
        event.getToolTip().add(Component.translatable(key).withStyle(color));
    }
}
