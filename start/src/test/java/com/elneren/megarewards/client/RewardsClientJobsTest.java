/*
 * Starts one client-side launcher for the whole class and checks from two directions that the
 * jewelry namespace is hidden: JEI's full ingredient list and the creative mode tabs' display
 * items. Both checks turn each item stack into its registry id through BuiltInRegistries.ITEM.
 * Each check also asserts that some unrelated item is still listed, so an empty list cannot pass
 * as success.
 */
package com.elneren.megarewards.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import mezz.jei.api.runtime.IJeiRuntime;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.JeiHost;
import net.neoforged.fml.startup.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MegaRewards' client jobs as the launcher starts it on the client flag, beside the stand-in jewelry mod. */
class RewardsClientJobsTest {
    /**
     * Shared by every test. It is set once in start and stopped in stop, so all tests run against
     * one client session.
     */
    private static Launcher launcher;

    @BeforeAll
    static void start() {
        launcher = Launcher.start(Dist.CLIENT);
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    @Test
    void jeiListsNoJewelryButKeepsOtherItems() {
        IJeiRuntime jei = JeiHost.runtime();
        // Checked first so that a missing JEI runtime fails with a clear assertion instead of a
        // NullPointerException on the next line.
        assertNotNull(jei);
        List<ResourceLocation> listed = jei.getIngredientManager().getAllItemStacks().stream()
                .map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem())).toList();
        // Each jewelry path is checked on its own and used as the failure message, so a failure
        // names the item that leaked into JEI.
        for (String jewel : List.of("gem_vein", "deepslate_gem_vein", "jewelers_kit", "ruby", "topaz", "citrine", "jade",
                "sapphire", "tanzanite")) {
            assertFalse(listed.contains(ResourceLocation.fromNamespaceAndPath("jewelry", jewel)), jewel);
        }
        // Without this check the loop above would also pass if JEI listed nothing at all.
        assertTrue(listed.contains(ResourceLocation.parse("minecraft:apple")));
    }

    @Test
    void creativeTabsLoseJewelryButKeepWhatTheyAndOtherModsList() {
        // The tab's contents are the failure message, so any leaked item shows up by id.
        assertTrue(tab("jewelry:jewelry").isEmpty(), tab("jewelry:jewelry").toString());
        assertFalse(tab("megabic:habitats").isEmpty());
        // An item from another mod, placed in a vanilla tab, must survive the filtering.
        assertTrue(tab("minecraft:functional_blocks").contains(ResourceLocation.parse("megacore:archers_workbench")));
    }

    /**
     * Looks the tab up by id and maps its display items to item ids, keeping their order and any
     * duplicates.
     */
    private static List<ResourceLocation> tab(String id) {
        return BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.parse(id)).getDisplayItems().stream()
                .map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem())).toList();
    }
}
