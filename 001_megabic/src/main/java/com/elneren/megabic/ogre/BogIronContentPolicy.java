/*
 * Retires a fixed set of Bog Iron items from the kingsandmonsters namespace by hiding them from
 * creative tabs and removing every recipe that produces or consumes them. All checks go through
 * isDisabledStack, which looks up the stack's registry key in the disabled set. Recipe filtering
 * runs when the server starts and again on each datapack sync, so recipes loaded after startup are
 * also checked. Merchant offers can be tested through usesDisabledItem, but nothing in this class
 * applies that test.
 */
package com.elneren.megabic.ogre;

import com.elneren.megabic.MegaBornInChaos;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.trading.MerchantOffer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

public final class BogIronContentPolicy {
    public static final String NATIVE_NAMESPACE = "kingsandmonsters";

    /**
     * Sixteen item ids, all built by nativeId under NATIVE_NAMESPACE; an item from another
     * namespace with the same path is not matched.
     */
    private static final Set<ResourceLocation> DISABLED_ITEMS = Set.of(
            nativeId("bog_iron_ore"),
            nativeId("deepslate_bog_iron_ore"),
            nativeId("raw_bog_iron_block"),
            nativeId("bog_iron_block"),
            nativeId("raw_bog_iron"),
            nativeId("bog_iron"),
            nativeId("bog_iron_sword"),
            nativeId("bog_iron_pickaxe"),
            nativeId("bog_iron_axe"),
            nativeId("bog_iron_shovel"),
            nativeId("bog_iron_hoe"),
            nativeId("bog_iron_helmet"),
            nativeId("bog_iron_chestplate"),
            nativeId("bog_iron_leggings"),
            nativeId("bog_iron_boots"),
            nativeId("bog_iron_band"));

    private BogIronContentPolicy() {
    }

    public static void register(IEventBus modEventBus) {
        // LOWEST priority runs this after listeners at higher priorities, so entries they add are
        // already in the tab and can be removed; the false means cancelled events are not
        // received.
        modEventBus.addListener(EventPriority.LOWEST, false, BogIronContentPolicy::hideCreativeItems);
        NeoForge.EVENT_BUS.addListener(BogIronContentPolicy::onServerStarted);
        NeoForge.EVENT_BUS.addListener(BogIronContentPolicy::onDatapackSync);
    }

    public static boolean isDisabledItemId(ResourceLocation id) {
        return DISABLED_ITEMS.contains(id);
    }

    public static boolean isDisabledStack(ItemStack stack) {
        // Empty stacks are never disabled, so an unused offer slot such as an empty costB does not
        // count as a match.
        return !stack.isEmpty() && isDisabledItemId(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    public static boolean usesDisabledItem(MerchantOffer offer) {
        return isDisabledStack(offer.getBaseCostA())
                || isDisabledStack(offer.getCostB())
                || isDisabledStack(offer.getResult());
    }

    public static void filterRecipes(MinecraftServer server) {
        RecipeManager recipes = server.getRecipeManager();
        HolderLookup.Provider registries = server.registryAccess();
        List<RecipeHolder<?>> allowed = recipes.getRecipes().stream()
                .filter(holder -> !usesDisabledItem(holder, registries))
                .toList();

        // The count is the difference between the recipe totals before and after filtering.
        // Recipes are replaced and the log line is written only when at least one recipe was
        // dropped.
        int removed = recipes.getRecipes().size() - allowed.size();
        if (removed > 0) {
            recipes.replaceRecipes(allowed);
            MegaBornInChaos.LOGGER.info("Removed {} recipe(s) involving retired Bog Iron content", removed);
        }
    }

    static boolean usesDisabledItem(RecipeHolder<?> holder, HolderLookup.Provider registries) {
        Recipe<?> recipe = holder.value();
        // The result is checked first. Then every item each ingredient can match is checked, and
        // one hit is enough, so an ingredient that accepts bog_iron among several other items
        // still removes the whole recipe.
        if (isDisabledStack(recipe.getResultItem(registries))) {
            return true;
        }

        for (Ingredient ingredient : recipe.getIngredients()) {
            for (ItemStack candidate : ingredient.getItems()) {
                if (isDisabledStack(candidate)) {
                    return true;
                }
            }
        }

        return false;
    }

    private static void hideCreativeItems(BuildCreativeModeTabContentsEvent event) {
        // Entries are gathered from both the parent and the search lists, so a stack present only
        // in search is removed too. Removal happens after collection, not while iterating the
        // event's lists.
        Set<ItemStack> disabledEntries = new HashSet<>();
        disabledEntries.addAll(event.getParentEntries());
        disabledEntries.addAll(event.getSearchEntries());
        disabledEntries.removeIf(entry -> !isDisabledStack(entry));
        for (ItemStack stack : disabledEntries) {
            event.remove(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }

    private static void onServerStarted(ServerStartedEvent event) {
        filterRecipes(event.getServer());
    }

    private static void onDatapackSync(OnDatapackSyncEvent event) {
        // Each sync reruns the same filter, and it has no effect when nothing disabled remains.
        filterRecipes(event.getPlayerList().getServer());
    }

    private static ResourceLocation nativeId(String path) {
        return ResourceLocation.fromNamespaceAndPath(NATIVE_NAMESPACE, path);
    }
}
