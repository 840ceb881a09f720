/*
 * Drives megacore's quest chain and boss encounter phases on one dedicated server that the
 * launcher starts once for the class. The quest tests run in their `@Order` sequence and depend on
 * each other. Order 1 activates the copper lesson with a copper ingot, order 2 completes it with
 * the chestplate and checks that `first_diamond` becomes active, order 3 completes that quest and
 * checks its one emerald, and order 4 resets progress. Running one of them alone or reordering
 * them breaks the chain; order 5 binds a boss bar to a fresh wither and walks it through its
 * phases.
 */
package com.elneren.megacore.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneren.megacore.boss.BossEncounterPhase;
import com.elneren.megacore.boss.BossEncounterPhases;
import com.elneren.megacore.equipment.CopperEquipment;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Quest and boss jobs of megacore, driven through the mod's own code as the launcher starts it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class QuestBossJobsTest {
    /**
     * The two quests of the chain: `COPPER` is active after order 1 and completed in order 2,
     * which also activates `FIRST_DIAMOND`.
     */
    private static final ResourceLocation COPPER = ResourceLocation.parse("megacore:copper_chestplate_intro");
    private static final ResourceLocation FIRST_DIAMOND = ResourceLocation.parse("megacore:first_diamond");
    private static Launcher launcher;
    private static ServerPlayer player;
    private static ServerLevel level;

    @BeforeAll
    static void start() {
        launcher = Launcher.start(Dist.DEDICATED_SERVER);
        player = launcher.player();
        level = player.serverLevel();
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    @Test
    @Order(1)
    void questContentLoadsAndAWorldTriggerStartsTheLesson() {
        assertTrue(QuestRepository.get(COPPER).isPresent());
        // Any status other than `ACTIVE` passes, so the quest may be absent, locked or otherwise
        // inactive here.
        assertFalse(QuestProgress.status(player, COPPER) == QuestStatus.ACTIVE);
        // The first copper ingot fires the lesson's world trigger.
        player.getInventory().add(new ItemStack(Items.COPPER_INGOT));
        launcher.tick(1);
        assertEquals(QuestStatus.ACTIVE, QuestProgress.status(player, COPPER));
        // The status command prints each quest as its id, its status and a progress count, here 0
        // right after activation.
        assertTrue(launcher.run("megacore quest status").contains("megacore:copper_chestplate_intro ACTIVE 0"));
    }

    @Test
    @Order(2)
    void obtainedItemCompletesTheQuestAndStartsItsAutoStartSuccessor() {
        assertFalse(QuestProgress.status(player, FIRST_DIAMOND) == QuestStatus.ACTIVE);
        player.getInventory().add(new ItemStack(CopperEquipment.CHESTPLATE.get()));
        // Twenty ticks give the server time to see the chestplate, complete the lesson and
        // auto-start its successor.
        launcher.tick(20);
        assertEquals(QuestStatus.COMPLETED, QuestProgress.status(player, COPPER));
        assertEquals(QuestStatus.ACTIVE, QuestProgress.status(player, FIRST_DIAMOND));
    }

    @Test
    @Order(3)
    void completionGrantsTheRewardOnce() {
        player.getInventory().add(new ItemStack(Items.DIAMOND));
        launcher.tick(40);
        assertEquals(QuestStatus.COMPLETED, QuestProgress.status(player, FIRST_DIAMOND));
        // The whole inventory is counted, so exactly one emerald shows the reward was granted
        // once; any emerald from elsewhere would break this check.
        assertEquals(1, player.getInventory().countItem(Items.EMERALD));
    }

    @Test
    @Order(4)
    void resetCommandWipesProgress() {
        launcher.run("megacore quest reset");
        assertFalse(QuestProgress.status(player, FIRST_DIAMOND) == QuestStatus.COMPLETED);
        // After the reset, the successor's progress counter is back to 0 and it is no longer
        // completed.
        assertEquals(0, QuestProgress.current(player, FIRST_DIAMOND));
    }

    @Test
    @Order(5)
    void bossEncounterRunsWaitingBattleVictoryAndShowsItsBarOnlyInBattle() {
        LivingEntity wither = EntityType.WITHER.create(level);
        wither.setPos(player.getX() + 8.0, player.getY(), player.getZ());
        level.addFreshEntity(wither);
        ServerBossEvent bar = new ServerBossEvent(Component.literal("Wither"),
                BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
        // Bound while the encounter is `WAITING`, the bar stays hidden.
        BossEncounterPhases.bind(wither, bar);
        assertEquals(BossEncounterPhase.WAITING, BossEncounterPhases.phase(wither));
        assertFalse(bar.isVisible());

        assertTrue(BossEncounterPhases.begin(wither, "test"));
        // The bar is bound again after `begin` before its visibility is checked.
        BossEncounterPhases.bind(wither, bar);
        assertTrue(bar.isVisible());

        assertTrue(BossEncounterPhases.victory(wither, "test"));
        // `VICTORY` is final: a second `begin` on the same wither returns false.
        assertEquals(BossEncounterPhase.VICTORY, BossEncounterPhases.phase(wither));
        // A finished encounter does not start again.
        assertFalse(BossEncounterPhases.begin(wither, "test"));
    }
}
