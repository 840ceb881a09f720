/*
 * Suppresses content from the jewelry namespace. Nine item ids are treated as disabled and removed
 * from creative tabs and search, and every trade of the jeweler villager profession is emptied.
 * Both listeners run at the lowest priority, so they act after listeners with higher priority have
 * added their entries, and they ignore events that were cancelled. isDisabledStack is public so
 * that other code, such as the JEI plugin, uses the same id test.
 */
package com.elneren.megarewards.jewelry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;

public final class JewelryDisabledContentPolicy {
    private static final ResourceLocation JEWELER = id("jeweler");

    private static final Set<ResourceLocation> DISABLED_ITEMS = Set.of(
            id("gem_vein"),
            id("deepslate_gem_vein"),
            id("jewelers_kit"),
            id("ruby"),
            id("topaz"),
            id("citrine"),
            id("jade"),
            id("sapphire"),
            id("tanzanite")
    );

    private JewelryDisabledContentPolicy() {
    }

    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(EventPriority.LOWEST, false, JewelryDisabledContentPolicy::hideCreativeItems);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, JewelryDisabledContentPolicy::removeJewelerTrades);
    }

    /**
     * Checks for an empty stack first, then looks up the item's registry id; a stack whose item is
     * jewelry:ruby yields true.
     */
    public static boolean isDisabledStack(ItemStack stack) {
        return !stack.isEmpty() && DISABLED_ITEMS.contains(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    private static void hideCreativeItems(BuildCreativeModeTabContentsEvent event) {
        // Parent-tab and search entries are merged so that items listed only for search are caught
        // too. The merge goes into a separate set, so the loop below does not walk the event's own
        // entry lists while removing from them.
        Set<ItemStack> disabledEntries = new HashSet<>();
        disabledEntries.addAll(event.getParentEntries());
        disabledEntries.addAll(event.getSearchEntries());
        disabledEntries.removeIf(stack -> !isDisabledStack(stack));

        for (ItemStack stack : disabledEntries) {
            event.remove(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }

    private static void removeJewelerTrades(VillagerTradesEvent event) {
        ResourceLocation profession = BuiltInRegistries.VILLAGER_PROFESSION.getKey(event.getType());
        // Calling equals on the constant means a profession with no registry key simply returns
        // here.
        if (!JEWELER.equals(profession)) {
            return;
        }

        // Clears each per-level trade list in place and keeps the map keys, so the profession is
        // left with no trades at any level.
        event.getTrades().values().forEach(List::clear);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("jewelry", path);
    }
}
