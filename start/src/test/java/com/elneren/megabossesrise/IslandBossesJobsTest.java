/*
 * Each test plays one boss line's fight stage on a single dedicated server that all tests share,
 * with one player on NORMAL difficulty holding a netherite sword. A test first writes the line's
 * earlier quests as completed into the player's persistent data through done, then teleports to
 * the boss's location and checks quest statuses as it fights. It waits on the game with tickUntil,
 * finds mobs with near and fights them with strike. Quest entries from each done call stay in the
 * shared player's data, so completed stages build up over the run.
 */
package com.elneren.megabossesrise;

import static org.junit.jupiter.api.Assertions.*;

import com.elneren.megacore.location.PreparedLocationWorldgen;
import com.elneren.megacore.npc.NpcInteractionService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.testing.SmokeActions;
import com.elneren.megacore.world.CampaignDifficulty;
import com.elneren.megacore.world.CampaignDifficultySetupService;
import com.elneren.megastart.api.OffshoreIslandRegistry;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import net.unusual.block_factorys_bosses.entity.boss.kraken.KrakenEntity;
import net.unusual.block_factorys_bosses.entity.boss.sandworm.SandwormEntity;
import net.unusual.block_factorys_bosses.entity.boss.yeti.YetiEntity;
import net.unusual.block_factorys_bosses.entity.pirate.PirateEntity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The island bosses' stages, played by a player whose saved history has the line's earlier stages done. */
class IslandBossesJobsTest {
    private static Launcher launcher;
    private static ServerLevel level;
    private static ServerPlayer player;

    @BeforeAll
    static void start() {
        launcher = Launcher.start(Dist.DEDICATED_SERVER);
        level = launcher.server().overworld();
        player = launcher.player();
        CampaignDifficultySetupService.choose(player, CampaignDifficulty.NORMAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_SWORD));
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    /** The quests are done in the player's saved history, as megacore reads it at login. */
    private static void done(ResourceLocation... quests) {
        // A missing key yields a fresh tag that is not attached to the player's data, which is why
        // both tags are put back below.
        CompoundTag progress = player.getPersistentData().getCompound("megacore:quest_progress");
        progress.putInt("data_version", 12);
        CompoundTag entries = progress.getCompound("entries");
        for (ResourceLocation quest : quests) {
            CompoundTag done = new CompoundTag();
            done.putString("status", "COMPLETED");
            done.putInt("completion_count", 1);
            done.putBoolean("reward_given", true);
            entries.put(quest.toString(), done);
        }
        progress.put("entries", entries);
        player.getPersistentData().put("megacore:quest_progress", progress);
        // This runs after the tags are stored, so the service rebuilds quest state from the new
        // entries; the ACTIVE check that follows each call depends on it.
        QuestService.initializePlayer(player);
    }

    /**
     * The condition is checked before each second of 20 ticks and once more at the end, so
     * tickUntil(3, c) ticks at most 60 ticks, and none if c already holds.
     */
    private static boolean tickUntil(int seconds, BooleanSupplier condition) {
        for (int i = 0; i < seconds && !condition.getAsBoolean(); i++) launcher.tick(20);
        return condition.getAsBoolean();
    }

    private static QuestStatus status(ResourceLocation quest) {
        return QuestProgress.status(player, quest);
    }

    /**
     * AABB(at) is the one-block cube at that position; inflating it by 64 gives a box 129 blocks
     * wide centred there. Dead mobs are filtered out, so a killed mob drops from later lists.
     */
    private static <T extends LivingEntity> List<T> near(Class<T> type, BlockPos at) {
        return level.getEntitiesOfClass(type, new AABB(at).inflate(64.0), LivingEntity::isAlive);
    }

    /** The player stands beside the mob and hits it with the sword, once a second, while it stands. */
    private static void strike(LivingEntity mob, BooleanSupplier standing) {
        // At most 200 swings, one per second. The condition is read before each swing, and strike
        // ends quietly if it still holds after 200, so the assertions after it catch a mob that
        // never fell. Healing each round keeps the player alive, and the teleport puts them 1.5
        // blocks east of the mob.
        for (int i = 0; i < 200 && standing.getAsBoolean(); i++) {
            player.heal(player.getMaxHealth());
            player.teleportTo(mob.getX() + 1.5, mob.getY(), mob.getZ());
            player.attack(mob);
            launcher.tick(20);
        }
    }

    /** On the cursed ship the crew comes; after its 20 fall the Kraken rises, passes its phases and dies in the last. */
    @Test
    void theKrakensCrewAndTheKrakenComeToTheShipAndFall() {
        done(KrakenQuest.LEVIATHAN, KrakenQuest.INTRO, KrakenQuest.SAIL);
        assertEquals(QuestStatus.ACTIVE, status(KrakenQuest.CREW));
        BlockPos spawner = PreparedLocationWorldgen.plan(level, KrakenQuest.SHIP).orElseThrow().anchors().get(KrakenQuest.SPAWNER);
        player.teleportTo(spawner.getX() + 0.5, spawner.getY() + 1, spawner.getZ() + 3.5);
        int killed = 0;
        // One wave is one second. The loop ends after 30 waves, once CREW leaves ACTIVE, or once a
        // kraken is within 64 blocks. Each live pirate found is fought until it dies and is
        // counted once.
        for (int wave = 0; wave < 30 && status(KrakenQuest.CREW) == QuestStatus.ACTIVE && near(KrakenEntity.class, spawner).isEmpty(); wave++) {
            launcher.tick(20);
            for (PirateEntity pirate : near(PirateEntity.class, spawner)) {
                strike(pirate, pirate::isAlive);
                killed++;
            }
        }
        // Exactly 20 pirates must have been fought before the kraken showed up.
        assertEquals(20, killed);
        assertTrue(tickUntil(5, () -> status(KrakenQuest.CREW) == QuestStatus.COMPLETED));
        // getFirst throws if no live kraken is near, which fails the test.
        KrakenEntity kraken = near(KrakenEntity.class, spawner).getFirst();
        assertEquals(0, kraken.getBossPhase());
        // A TreeSet keeps each phase once, so the check below ignores how many swings each phase
        // took.
        Set<Integer> phases = new TreeSet<>();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY); // bare hands, so each phase shows
        launcher.tick(1); // the sword's attack damage leaves with the next tick's equipment check
        // The phase is recorded each time the condition runs, before every swing and at the last
        // check.
        strike(kraken, () -> {
            phases.add(kraken.getBossPhase());
            return kraken.isAlive();
        });
        // The sword goes back in hand because the later tests use the same player.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_SWORD));
        // All four phases, 0 to 3, must have been seen; a skipped phase fails here.
        assertEquals(Set.of(0, 1, 2, 3), phases);
        assertTrue(tickUntil(3, () -> status(KrakenQuest.FIGHT) == QuestStatus.COMPLETED));
    }

    /** At the Azhariq nest the sandworm comes; its lethal hit puts it into its dead state, and the stage completes. */
    @Test
    void theSandwormComesToItsNestAndFalls() {
        done(SirokQuest.REMNANT, SirokQuest.INTRO, SirokQuest.SHORE, SirokQuest.CAMP, SirokQuest.DIG, SirokQuest.TRAVELER_TALK);
        assertEquals(QuestStatus.ACTIVE, status(SirokQuest.FIGHT));
        BlockPos arena = OffshoreIslandRegistry.find(level, SirokQuest.ISLAND).orElseThrow().marker("arena");
        player.teleportTo(arena.getX() + 8.5, arena.getY(), arena.getZ() + 0.5);
        assertTrue(tickUntil(10, () -> !near(SandwormEntity.class, arena).isEmpty()));
        SandwormEntity worm = near(SandwormEntity.class, arena).getFirst();
        // The fight stops as soon as the worm is dying, not when it is removed; the two waits
        // below then expect the stage to complete and the body to be removed.
        strike(worm, () -> !worm.isDying());
        assertTrue(tickUntil(3, () -> status(SirokQuest.FIGHT) == QuestStatus.COMPLETED));
        assertTrue(tickUntil(3, worm::isRemoved));
    }

    /** In the White Island's arena the yeti sleeps; the player's first blow wakes it, and it falls. */
    @Test
    void theYetiWakesAtTheFirstBlowAndFalls() {
        done(YetiQuest.WINTER, YetiQuest.SHORE, YetiQuest.LANDING, YetiQuest.CAMP, YetiQuest.PARTNER_TALK);
        assertEquals(QuestStatus.ACTIVE, status(YetiQuest.AWAKEN));
        BlockPos arena = YetiQuest.arena(OffshoreIslandRegistry.find(level, YetiQuest.ISLAND).orElseThrow());
        player.teleportTo(arena.getX() + 8.5, arena.getY() + 1, arena.getZ() + 0.5);
        assertTrue(tickUntil(10, () -> !near(YetiEntity.class, arena).isEmpty()));
        YetiEntity yeti = near(YetiEntity.class, arena).getFirst();
        // A null state means the yeti still sleeps, so this stops at the first blow that gives it
        // a state.
        strike(yeti, () -> yeti.getState() == null);
        assertTrue(tickUntil(3, () -> status(YetiQuest.AWAKEN) == QuestStatus.COMPLETED));
        // Waking completes AWAKEN and leaves FIGHT active for the real fight.
        assertEquals(QuestStatus.ACTIVE, status(YetiQuest.FIGHT));
        strike(yeti, () -> !yeti.isState("DEATH"));
        // Killing the yeti does not complete FIGHT; the stage waits for a turn-in at an NPC.
        assertTrue(tickUntil(3, () -> QuestService.isAwaitingNpcTurnIn(player, YetiQuest.FIGHT)));
        // The lost hunter at the island camp is rescued: the player reports the yeti's fall to him.
        Entity hunter = SmokeActions.requireLoadedNpc(level, YetiQuest.PARTNER);
        player.teleportTo(hunter.getX() + 1, hunter.getY(), hunter.getZ());
        NpcInteractionService.open(player, hunter);
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, hunter, "rescue"));
        // Choosing "rescue" in the partner's dialogue is what completes FIGHT.
        assertEquals(QuestStatus.COMPLETED, status(YetiQuest.FIGHT));
    }
}
