/*
 * Starts one client-side launcher for the whole class and checks MegaMalum's client behaviour
 * against it: the creative-tab entries the mod adds, the encyclopedia item opening the codex
 * screen, quest-journal help falling back to a chat message, and the soul-ward passive status. All
 * tests share the launcher's single Minecraft instance and its local player, so a screen or
 * message left by one test can still be present in the next. The journal test clears the screen
 * before it checks that none was opened. The launcher is started once before any test and stopped
 * once after all of them.
 */
package com.elneren.megamalum.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneren.megacore.client.PlayerPassiveStatuses;
import com.elneren.megacore.client.QuestJournalHelp;
import com.elneren.megamalum.MegaMalum;
import com.elneren.megamalum.SoulAttunement;
import com.sammy.malum.client.screen.codex.screens.progression.ArcanaProgressionScreen;
import com.sammy.malum.registry.common.MalumAttachmentTypes;
import com.sammy.malum.registry.common.MalumAttributes;
import com.sammy.malum.registry.common.item.MalumItems;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MegaMalum's client jobs as the launcher starts it on the client flag. */
class MalumClientJobsTest {
    /**
     * Shared by every test: it is set in start and stopped in stop, so no test may stop it itself.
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

    /**
     * Posts a new tab-contents event for the given tab only on MegaMalum's own mod event bus, so
     * the returned list holds just this mod's additions. orElseThrow fails the test at once if the
     * mod is not loaded.
     */
    private static List<ItemStack> tab(net.minecraft.resources.ResourceKey<net.minecraft.world.item.CreativeModeTab> key) {
        BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(null, key);
        ModList.get().getModContainerById(MegaMalum.ID).orElseThrow().getEventBus().post(event);
        // List.copyOf takes an unmodifiable snapshot of what the listeners added as parent
        // entries, and it throws if any entry is null.
        return List.copyOf(event.getParentEntries());
    }

    @Test
    void creativeTabsListMalumsBooksAndAttunedWeapons() {
        // The tools tab must receive exactly the two encyclopedias, in this order. The stacks are
        // compared by item only, so counts and components do not matter.
        assertEquals(List.of(MalumItems.ENCYCLOPEDIA_ARCANA.get(), MalumItems.ENCYCLOPEDIA_ESOTERICA.get()),
                tab(CreativeModeTabs.TOOLS_AND_UTILITIES).stream().map(ItemStack::getItem).toList());
        List<ItemStack> combat = tab(CreativeModeTabs.COMBAT);
        // Exactly three combat stacks, each with its glint override forced to true; only the first
        // one is checked for soul attunement.
        assertEquals(3, combat.size());
        assertTrue(combat.stream().allMatch(stack -> Boolean.TRUE.equals(stack.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE))));
        assertTrue(SoulAttunement.attuned(combat.getFirst()));
    }

    @Test
    void usingTheEncyclopediaOpensTheCodex() {
        LocalPlayer player = Minecraft.getInstance().player;
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MegaMalum.ENCYCLOPEDIA.get()));
        MegaMalum.ENCYCLOPEDIA.get().use(player.level(), player, InteractionHand.MAIN_HAND);
        // assertSame requires the screen now shown to be the very object held by the progression
        // screen's SCREEN holder, not merely an equal one.
        assertSame(ArcanaProgressionScreen.SCREEN.getScreen(), Minecraft.getInstance().screen);
    }

    @Test
    void journalHelpForMalumFallsBackToAMessageWithoutItsEntry() {
        LocalPlayer player = Minecraft.getInstance().player;
        // Clearing the screen first means the null check below proves that open showed no screen,
        // even if an earlier test left the codex open.
        Minecraft.getInstance().setScreen(null);
        // open reports true even though Malum has no journal entry here: the request counts as
        // handled by the fallback message.
        assertTrue(QuestJournalHelp.open(ResourceLocation.parse("malum:spirit_altar"), null));
        assertNull(Minecraft.getInstance().screen);
        // The fallback is the newest message the player received, and its text is compared as the
        // plain key string.
        assertEquals("guide.megamalum.book.unavailable", player.takeReceivedMessages().getLast().getString());
    }

    @Test
    void soulWardShowsAsAPassiveOnlyWithCapacity() {
        LocalPlayer player = Minecraft.getInstance().player;
        // This check must run before the capacity is set: with no capacity the player has no
        // passive at all, and the player object is shared.
        assertTrue(PlayerPassiveStatuses.snapshot(player).isEmpty());
        player.getAttribute(MalumAttributes.SOUL_WARD_CAPACITY).setBaseValue(10);
        player.getData(MalumAttachmentTypes.SOUL_WARD).setSoulWard(5);
        PlayerPassiveStatuses.Status ward = PlayerPassiveStatuses.snapshot(player).getFirst();
        assertEquals(ResourceLocation.parse("malum:soul_ward"), ward.id());
        // The badge is the current ward written as a float, so 5 becomes "5.0". The fraction is
        // ward over capacity: 5 / 10 = 0.5.
        assertEquals("5.0", ward.badge());
        assertEquals(0.5F, ward.fraction());
    }
}
