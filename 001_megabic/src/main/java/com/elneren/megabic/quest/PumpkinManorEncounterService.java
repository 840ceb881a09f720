/*
 * Runs every fifth server tick and, for each online player, drives the Pumpkin Manor boss
 * encounter inside that player's instance level. updatePlayer gets the instance level and saved
 * gate from PumpkinManorLocationProvider and repairs the arena connector until the layout is
 * marked current. It then sets the quest marker and the entrance gate from the boss quest status.
 * While the quest is active and the player is in the instance, it asks PumpkinRitualEvents to
 * restore a missing ritual pumpkin and publishes that pumpkin as the quest's block target. In that
 * state it also closes or opens a three-by-three iron bar wall at the gate, depending on the
 * player's distance to the arena. The only shared state is the tick counter, which reset puts back
 * to zero.
 */
package com.elneren.megabic.quest;

import com.elneren.megabic.MegaBornInChaos;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

public final class PumpkinManorEncounterService {
    private static final ResourceLocation INFERNAL_PUMPKIN = ResourceLocation.fromNamespaceAndPath(
            "born_in_chaos_v1",
            "infernal_evil_pumpkin_s"
    );
    private static final ResourceLocation RITUAL_ICON = ResourceLocation.fromNamespaceAndPath(
            "born_in_chaos_v1",
            "textures/item/pumpkinhead_icon.png"
    );
    /**
     * Work runs only when the counter is a multiple of 5, so ticks 5, 10 and 15 do work and ticks
     * 1 to 4 are skipped.
     */
    private static final int UPDATE_INTERVAL_TICKS = 5;
    /**
     * These are squared radii compared against distanceToSqr: within 16 blocks (256) the gate
     * closes, beyond 52 blocks (2704) it opens, and between the two it keeps its state, so a
     * player moving near one edge does not keep toggling it.
     */
    private static final double CLOSE_DISTANCE_SQUARED = 16.0 * 16.0;
    private static final double RELEASE_DISTANCE_SQUARED = 52.0 * 52.0;

    /**
     * Counts calls to tick since the last reset and is shared by all players, so every player is
     * updated on the same ticks.
     */
    private static int elapsedTicks;

    private PumpkinManorEncounterService() {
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
        // A null level means the player has no instance level, so nothing is touched for them.
        ServerLevel level = PumpkinManorLocationProvider.targetLevel(player);
        if (level == null) {
            return;
        }

        QuestTarget savedGate = PumpkinManorLocationProvider.savedGate(level, player.getUUID());
        // Only a gate saved for this level's dimension is used, because its coordinates are turned
        // into block positions in this level below.
        if (savedGate == null || !level.dimension().location().equals(savedGate.dimension())) {
            return;
        }

        // BlockPos.containing rounds each saved coordinate down to a block position.
        BlockPos gate = BlockPos.containing(savedGate.x(), savedGate.y(), savedGate.z());
        // Attempted on every update, but it does nothing once the layout is marked current, the
        // player is elsewhere or the gate chunk is unloaded.
        repairLegacyConnector(player, level, savedGate, gate);
        // The arena lies ARENA_OFFSET_Z blocks along +Z from the gate, the same offset bossAnchor
        // uses, so both classes agree on where the ritual pumpkin stands; a gate at z = 100 gives
        // an arena at z = 120.
        BlockPos arena = gate.offset(0, 0, PumpkinManorLocationProvider.ARENA_OFFSET_Z);
        // Opens the bar wall 13 blocks past the arena (z = 133 in that example) on every update;
        // only iron bars are removed there, so any other blocks stay.
        clearLegacyRewardGate(level, arena);
        QuestStatus bossStatus = QuestProgress.status(
                player,
                PumpkinManorLocationProvider.BOSS_QUEST
        );

        // Once the boss is beaten, the marker is cleared and the entrance is kept open.
        if (bossStatus == QuestStatus.COMPLETED) {
            RitualQuestTargetService.clear(
                    player,
                    PumpkinManorLocationProvider.BOSS_QUEST
            );
            setEntranceGate(level, gate, false);
            return;
        }

        // The ritual and the marker are handled only while the player stands in the instance
        // level, because the distance below is measured against this level's coordinates.
        if (bossStatus == QuestStatus.ACTIVE
                && player.serverLevel() == level) {
            PumpkinRitualEvents.ensureRitualAvailable(player, level, arena);
            RitualQuestTargetService.publish(
                    player,
                    level,
                    PumpkinManorLocationProvider.BOSS_QUEST,
                    arena,
                    List.of(INFERNAL_PUMPKIN),
                    RITUAL_ICON,
                    0xFFFF8A24,
                    "@megacore.translate:target.megabic.infernal_pumpkin",
                    "@megacore.translate:objective.megabic.break_pumpkin"
            );

            // Measured to the centre of the arena block. For a player 30 blocks away the value 900
            // lies between both radii, so the gate keeps its current state.
            double distance = player.distanceToSqr(
                    arena.getX() + 0.5,
                    arena.getY() + 0.5,
                    arena.getZ() + 0.5
            );
            if (distance <= CLOSE_DISTANCE_SQUARED) {
                setEntranceGate(level, gate, true);
            } else if (distance >= RELEASE_DISTANCE_SQUARED) {
                setEntranceGate(level, gate, false);
            }
            return;
        }

        // Reached when the quest is not completed and is not active with the player in the
        // instance. An active quest whose player is elsewhere keeps its marker, and only its gate
        // is opened.
        if (bossStatus != QuestStatus.ACTIVE) {
            RitualQuestTargetService.clear(
                    player,
                    PumpkinManorLocationProvider.BOSS_QUEST
            );
        }
        setEntranceGate(level, gate, false);
    }

    /**
     * Rebuilds the arena connector once, and only when the layout is not yet marked current, the
     * player is inside this level and the gate chunk is loaded. It then marks the layout current
     * so later updates skip it.
     */
    private static void repairLegacyConnector(
            ServerPlayer player,
            ServerLevel level,
            QuestTarget savedGate,
            BlockPos gate
    ) {
        if (PumpkinManorLocationProvider.isLayoutCurrent(level, player.getUUID(), savedGate)
                || player.serverLevel() != level
                || !level.hasChunkAt(gate)) {
            return;
        }

        PumpkinManorBuildService.repairArenaConnector(level, gate);
        PumpkinManorLocationProvider.markLayoutCurrent(level, player.getUUID(), savedGate);
        MegaBornInChaos.LOGGER.info(
                "Migrated Pumpkin Manor connector to layout v2 for {} at {} {} {}",
                player.getGameProfile().getName(),
                gate.getX(),
                gate.getY(),
                gate.getZ()
        );
    }

    private static void clearLegacyRewardGate(ServerLevel level, BlockPos arena) {
        setBarWall(
                level,
                arena.offset(0, 0, 13),
                false
        );
    }

    private static void setEntranceGate(
            ServerLevel level,
            BlockPos gate,
            boolean closed
    ) {
        setBarWall(level, gate, closed);
    }

    /**
     * Sets or clears a wall 3 blocks wide along X (center x - 1 to x + 1) and 3 tall (center y to
     * y + 2) at the center's Z, nine positions in all.
     */
    private static void setBarWall(ServerLevel level, BlockPos center, boolean closed) {
        for (int offsetX = -1; offsetX <= 1; offsetX++) {
            for (int y = 0; y <= 2; y++) {
                BlockPos position = center.offset(offsetX, y, 0);
                // Closing fills only air or replaceable blocks, and opening removes only iron
                // bars, so other blocks in the wall area are never overwritten.
                if (closed) {
                    if (level.getBlockState(position).isAir()
                            || level.getBlockState(position).canBeReplaced()) {
                        // Flag 2 sends the change to clients without notifying neighbouring
                        // blocks.
                        level.setBlock(position, Blocks.IRON_BARS.defaultBlockState(), 2);
                    }
                } else if (level.getBlockState(position).is(Blocks.IRON_BARS)) {
                    level.setBlock(position, Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
    }
}
