/*
 * Every fifth tick, walks all online players who have a saved citadel gate in their instance and
 * derives the arena and combat-gate positions from it. Depending on the boss quest state, it ends
 * the encounter, reopens the gate, or keeps the ritual target published and moves the bar wall by
 * distance. Every gate change goes through setBarWall.
 */
package com.elneren.megabic.quest;

import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

/**
 * Runtime guardrails and quest-state boundaries for the final Harvest Citadel encounter.
 *
 * While the boss quest is active and the player is near the arena, the entrance gate is closed
 * with iron bars; it is opened again once the player moves far away, the quest is no longer
 * active, or the boss quest is completed or awaiting turn-in.
 */
public final class HarvestCitadelEncounterService {
    /**
     * These block ids are published as the ritual's target blocks at the arena.
     */
    private static final ResourceLocation INFERNAL_PUMPKIN = ResourceLocation.fromNamespaceAndPath(
            "born_in_chaos_v1",
            "infernal_evil_pumpkin");
    private static final ResourceLocation INFERNAL_PUMPKIN_SMALL = ResourceLocation.fromNamespaceAndPath(
            "born_in_chaos_v1",
            "infernal_evil_pumpkin_s");
    private static final ResourceLocation RITUAL_ICON = ResourceLocation.fromNamespaceAndPath(
            "born_in_chaos_v1",
            "textures/item/transmutingelixir.png");
    private static final int UPDATE_INTERVAL_TICKS = 5;
    /**
     * Hysteresis: the gate closes within 24 blocks of the arena once the player is past the gate,
     * and opens beyond 70. Between the
     * two it keeps its current state, so it does not flicker.
     */
    private static final double CLOSE_DISTANCE_SQUARED = 24.0D * 24.0D;
    private static final double RELEASE_DISTANCE_SQUARED = 70.0D * 70.0D;
    /**
     * A static counter shared by all calls. reset sets it back to zero so the five-tick cadence
     * restarts.
     */
    private static int elapsedTicks;

    private HarvestCitadelEncounterService() {
    }

    public static void reset() {
        elapsedTicks = 0;
    }

    public static void tick(MinecraftServer server) {
        elapsedTicks++;
        if (elapsedTicks % UPDATE_INTERVAL_TICKS != 0) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            updatePlayer(player);
        }
    }

    private static void updatePlayer(ServerPlayer player) {
        ServerLevel level = HarvestCitadelLocationProvider.targetLevel(player);
        if (level == null) {
            return;
        }
        QuestTarget savedGate = HarvestCitadelLocationProvider.savedGate(level, player.getUUID());
        // Nothing happens unless the saved gate lies in the same dimension as the player's
        // instance level.
        if (savedGate == null || !level.dimension().location().equals(savedGate.dimension())) {
            return;
        }
        BlockPos gate = BlockPos.containing(savedGate.x(), savedGate.y(), savedGate.z());
        // With the gate at z 100, the arena is at z 142 and the combat gate at z 119, 23 blocks
        // short of the arena.
        BlockPos arena = gate.offset(0, 0, HarvestCitadelLocationProvider.ARENA_OFFSET_Z);
        BlockPos combatGate = arena.offset(0, 0, -23);
        // Bars at the mirrored position beyond the arena are always removed.
        clearLegacyRewardGate(level, arena);
        QuestStatus bossState = QuestProgress.status(
                player,
                HarvestCitadelLocationProvider.BOSS_QUEST);
        // Checked first so it wins over the active branch: the ritual target is cleared, the gate
        // opened and the encounter finished.
        if (bossState == QuestStatus.COMPLETED
                || QuestService.isAwaitingNpcTurnIn(player, HarvestCitadelLocationProvider.BOSS_QUEST)) {
            RitualQuestTargetService.clear(player, HarvestCitadelLocationProvider.BOSS_QUEST);
            setEntranceGate(level, combatGate, false);
            LordPumpkinRitualEvents.finishEncounter(player, level);
            return;
        }
        // While the player is in another level the gate opens, but the ritual target is cleared
        // only when the quest is not active. A player who steps out mid-fight therefore keeps the
        // target.
        if (bossState != QuestStatus.ACTIVE || player.serverLevel() != level) {
            if (bossState != QuestStatus.ACTIVE) {
                RitualQuestTargetService.clear(player, HarvestCitadelLocationProvider.BOSS_QUEST);
            }
            setEntranceGate(level, combatGate, false);
            return;
        }
        LordPumpkinRitualEvents.ensureRitualAvailable(player, level, arena);
        RitualQuestTargetService.publish(
                player,
                level,
                HarvestCitadelLocationProvider.BOSS_QUEST,
                arena,
                List.of(INFERNAL_PUMPKIN, INFERNAL_PUMPKIN_SMALL),
                RITUAL_ICON,
                0xffffb12b,
                "@megacore.translate:target.megabic.altar_pumpkin",
                "@megacore.translate:objective.megabic.apply_transmuting_elixir");
        double distanceSquared = player.distanceToSqr(
                arena.getX() + 0.5D,
                arena.getY() + 0.5D,
                arena.getZ() + 0.5D);
        // The player must also be at least one block past the combat gate on z. With the gate at z
        // 119, z 120.0 closes it and z 119.5 does not.
        if (distanceSquared <= CLOSE_DISTANCE_SQUARED
                && player.getZ() >= combatGate.getZ() + 1.0D) {
            setEntranceGate(level, combatGate, true);
        } else if (distanceSquared >= RELEASE_DISTANCE_SQUARED) {
            setEntranceGate(level, combatGate, false);
        }
    }

    private static void setEntranceGate(ServerLevel level, BlockPos gate, boolean closed) {
        setBarWall(level, gate, closed);
    }

    /**
     * Opens the wall 23 blocks beyond the arena, the mirror of the combat gate's offset.
     */
    private static void clearLegacyRewardGate(ServerLevel level, BlockPos arena) {
        setBarWall(level, arena.offset(0, 0, 23), false);
    }

    /**
     * Builds a 3 by 3 wall one block thick: x from -1 to 1, y from the centre up two. Flag 2 sends
     * the change to clients without neighbour updates.
     */
    private static void setBarWall(ServerLevel level, BlockPos center, boolean closed) {
        for (int horizontal = -1; horizontal <= 1; horizontal++) {
            for (int y = 0; y <= 2; y++) {
                BlockPos position = center.offset(horizontal, y, 0);
                if (closed) {
                    if (level.getBlockState(position).isAir()
                            || level.getBlockState(position).canBeReplaced()) {
                        // Only air or replaceable blocks get bars, so closing never overwrites
                        // solid blocks, and opening removes nothing but bars.
                        level.setBlock(position, Blocks.IRON_BARS.defaultBlockState(), 2);
                    }
                } else if (level.getBlockState(position).is(Blocks.IRON_BARS)) {
                    level.setBlock(position, Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
    }
}
