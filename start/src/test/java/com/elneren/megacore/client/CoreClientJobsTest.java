/*
 * Tests megacore's client behaviour through a client launcher whose integrated server hosts one
 * player. Each test acts on the server side, through commands, block use or entity interaction,
 * ticks, and then reads the client's current screen through Minecraft.getInstance().screen. The
 * tests run in their Order numbers because only the first sees the difficulty screen that the
 * fresh world's join opens; the tests that open a screen also leave none behind for the next one.
 */
package com.elneren.megacore.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneren.megacore.combat.CombatEquipment;
import com.elneren.megacore.testing.SmokeActions;
import com.elneren.megacore.upgrade.EquipmentTableContent;
import java.util.Arrays;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.glfw.GLFW;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

/** MegaCore's client jobs as the launcher starts it on the client flag; the first test sees the fresh world's join. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CoreClientJobsTest {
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
    @Order(1)
    void difficultyScreenOpensAtJoinAndClosesOnceChosen() {
        // One tick lets the join-time screen appear.
        launcher.tick(1);
        assertInstanceOf(CampaignDifficultyScreen.class, Minecraft.getInstance().screen);
        // Choosing a difficulty by command closes that screen within one tick.
        launcher.run("megacore difficulty normal");
        launcher.tick(1);
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    @Order(2)
    void journalKeyFromTheControlsOpensTheQuestJournal() {
        // A difficulty is chosen again here, so the difficulty screen is not what opens after the
        // key press.
        launcher.run("megacore difficulty normal");
        launcher.tick(1);
        // The journal binding is found by its name among all registered key mappings; orElseThrow
        // fails the test if it was never registered.
        KeyMapping journal = Arrays.stream(Minecraft.getInstance().options.keyMappings)
                .filter(mapping -> mapping.getName().equals("key.megacore.open_quest_journal")).findFirst().orElseThrow();
        // Clicking the mapping's bound key records a press that the client handles on the next
        // tick.
        KeyMapping.click(journal.getKey());
        launcher.tick(1);
        assertInstanceOf(QuestJournalScreen.class, Minecraft.getInstance().screen);
        // The journal screen is cleared so the next test starts with no screen open.
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    @Order(3)
    void usingTheEquipmentTableOpensItsScreenOnTheClientAndEscapeClosesItsMenuOnTheServer() {
        ServerPlayer player = launcher.player();
        ServerLevel level = player.serverLevel();
        // The table goes two blocks east of the player; flag 3 on setBlock both updates neighbours
        // and sends the change to clients.
        BlockPos table = player.blockPosition().offset(2, 0, 0);
        level.setBlock(table, EquipmentTableContent.TABLE.get().defaultBlockState(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // With an empty hand the use lands on the table block itself and opens its menu.
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(table), Direction.UP, table, false));
        launcher.tick(1);
        assertInstanceOf(EquipmentTableScreen.class, Minecraft.getInstance().screen);
        assertTrue(player.hasContainerOpen());
        // Escape is pressed straight on the client screen, and both the client screen and the
        // server-side container are checked with no tick between them.
        Minecraft.getInstance().screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        assertNull(Minecraft.getInstance().screen);
        assertFalse(player.hasContainerOpen());
    }

    @Test
    @Order(4)
    void usingACraftingTableOpensTheWorkbenchScreenWhichClosesOnceThePlayerWalksAway() {
        ServerPlayer player = launcher.player();
        ServerLevel level = player.serverLevel();
        // This crafting table goes two blocks west, on the side opposite the equipment table of
        // the previous test.
        BlockPos table = player.blockPosition().offset(-2, 0, 0);
        level.setBlock(table, Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(table), Direction.UP, table, false));
        launcher.tick(1);
        assertInstanceOf(WorkbenchScreen.class, Minecraft.getInstance().screen);
        // Moving 10 blocks away and waiting two ticks is enough for the workbench screen and its
        // server container to close.
        player.teleportTo(player.getX() + 10, player.getY(), player.getZ());
        launcher.tick(2);
        assertNull(Minecraft.getInstance().screen);
        assertFalse(player.hasContainerOpen());
    }

    @Test
    @Order(5)
    void clientSetupGivesChestArmorTheCloakRenderer() {
        // orElseThrow fails the test if no renderer was registered for the robe at all.
        assertInstanceOf(CloakRenderer.class,
                CuriosRendererRegistry.getRenderer(CombatEquipment.ALL.get("wanderer_robe").get()).orElseThrow());
    }

    @Test
    @Order(6)
    void theCommandersDialogueStaysOpenBesideHimAndClosesOnceThePlayerWalksAway() {
        ServerPlayer player = launcher.player();
        Entity commander = SmokeActions.requireLoadedNpc(player.serverLevel(), ResourceLocation.parse("megabic:watch_commander"));
        player.teleportTo(commander.getX() + 1, commander.getY(), commander.getZ());
        player.interactOn(commander, InteractionHand.MAIN_HAND);
        // Twenty ticks are given for the interaction to reach the client and open the dialogue.
        launcher.tick(20);
        assertInstanceOf(NpcDialogueScreen.class, Minecraft.getInstance().screen);
        player.teleportTo(commander.getX() + 10, commander.getY(), commander.getZ());
        launcher.tick(1);
        assertNull(Minecraft.getInstance().screen);
        assertNotNull(Minecraft.getInstance().level.getEntity(commander.getId())); // still there: it closed for the distance
    }
}
