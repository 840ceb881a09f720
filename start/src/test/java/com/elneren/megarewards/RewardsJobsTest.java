package com.elneren.megarewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneren.megacore.loot.ExplorationChestPolicyRegistry;
import com.elneren.megarewards.client.jei.MegaRewardsJeiPlugin;
import com.google.common.collect.ImmutableSet;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MegaRewards' jobs as the launcher starts it (the jewelry mod is absent, so its ruby is registered here). */
class RewardsJobsTest {
    private static Launcher launcher;
    private static Item ruby;

    @BeforeAll
    static void start() {
        launcher = Launcher.start(Dist.DEDICATED_SERVER);
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("jewelry", "ruby");
        ruby = BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id)
                : Registry.register(BuiltInRegistries.ITEM, id, new Item(new Item.Properties()));
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    @Test
    void rewardTablesGetNoMaterialChanceWhileOthersKeepTheDefault() {
        assertEquals(0.0, ExplorationChestPolicyRegistry.materialChance(
                ResourceLocation.parse("megarewards:chests/cataclysm/ignis"), 0.5));
        assertEquals(0.0, ExplorationChestPolicyRegistry.materialChance(
                ResourceLocation.parse("megarewards:chests/side_locations/boss_reward"), 0.5));
        assertEquals(0.5, ExplorationChestPolicyRegistry.materialChance(
                ResourceLocation.parse("megarewards:chests/unlisted"), 0.5));
    }

    @Test
    void creativeTabsLoseJewelryButKeepOtherItems() {
        BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(
                BuiltInRegistries.CREATIVE_MODE_TAB.get(CreativeModeTabs.TOOLS_AND_UTILITIES), CreativeModeTabs.TOOLS_AND_UTILITIES);
        ItemStack gem = new ItemStack(ruby);
        ItemStack apple = new ItemStack(Items.APPLE);
        event.accept(gem, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        event.accept(apple, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        ModList.get().getModContainerById(MegaRewards.MOD_ID).orElseThrow().getEventBus().post(event);
        assertFalse(event.getParentEntries().contains(gem));
        assertFalse(event.getSearchEntries().contains(gem));
        assertTrue(event.getParentEntries().contains(apple));
    }

    @Test
    void onlyTheJewelerLosesItsTrades() {
        VillagerProfession jeweler = profession("jewelry", "jeweler");
        VillagerProfession other = profession("megarewards_test", "smith");
        for (VillagerProfession profession : List.of(jeweler, other)) {
            Int2ObjectOpenHashMap<List<VillagerTrades.ItemListing>> trades = new Int2ObjectOpenHashMap<>();
            trades.put(1, new ArrayList<>(List.of(new VillagerTrades.ItemListing() { })));
            NeoForge.EVENT_BUS.post(new VillagerTradesEvent(trades, profession));
            assertEquals(profession == jeweler, trades.get(1).isEmpty());
            assertTrue(trades.containsKey(1));
        }
    }

    @Test
    void jeiRemovesTheSameStacksAsTheCreativeFilterAndNothingWhenNoneMatch() {
        List<Collection<?>> removed = new ArrayList<>();
        new MegaRewardsJeiPlugin().onRuntimeAvailable(runtime(List.of(new ItemStack(ruby), new ItemStack(Items.APPLE)), removed));
        assertEquals(1, removed.size());
        assertTrue(((ItemStack) removed.getFirst().iterator().next()).is(ruby));
        removed.clear();
        new MegaRewardsJeiPlugin().onRuntimeAvailable(runtime(List.of(new ItemStack(Items.APPLE)), removed));
        assertTrue(removed.isEmpty());
    }

    private static VillagerProfession profession(String namespace, String path) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, path);
        return BuiltInRegistries.VILLAGER_PROFESSION.containsKey(id) ? BuiltInRegistries.VILLAGER_PROFESSION.get(id)
                : Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, id,
                        new VillagerProfession(path, holder -> false, holder -> false, ImmutableSet.of(), ImmutableSet.of(), null));
    }

    private static IJeiRuntime runtime(List<ItemStack> all, List<Collection<?>> removed) {
        IIngredientManager ingredients = new IIngredientManager() {
            @Override
            public Collection<ItemStack> getAllItemStacks() {
                return all;
            }

            @Override
            public <V> void removeIngredientsAtRuntime(IIngredientType<V> type, Collection<V> stacks) {
                assertEquals(VanillaTypes.ITEM_STACK, type);
                removed.add(stacks);
            }
        };
        return new IJeiRuntime() {
            public mezz.jei.api.recipe.IRecipeManager getRecipeManager() { return null; }
            public IIngredientManager getIngredientManager() { return ingredients; }
            public mezz.jei.api.runtime.IIngredientVisibility getIngredientVisibility() { return null; }
            public mezz.jei.api.helpers.IJeiHelpers getJeiHelpers() { return null; }
            public mezz.jei.api.runtime.IRecipesGui getRecipesGui() { return null; }
        };
    }
}
