/*
 * Drives the iron-bar gate at the chapel arena entrance from the server tick, checking every
 * player every fifth tick. For each player it finds the instance level and saved gate, derives the
 * arena point, then opens or closes the gate from the boss quest's status and the player's
 * distance to the arena. It also clears bars from an older reward-gate spot on every update.
 */
package com.elneren.megabic.quest;

import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

/**
 * Opens and closes the chapel arena entrance gate according to the boss quest.
 *
 * <p>The gate closes only while the boss quest is active and the player is near the arena in
 * the instance level. Once the boss is completed or awaiting the NPC turn-in, the gate stays open.
 */
public final class DefiledChapelEncounterService {
    /**
     * With the modulo check in tick(), players are updated on ticks 5, 10, 15 and so on after a
     * reset.
     */
    private static final int UPDATE_INTERVAL_TICKS = 5;
    /**
     * The two radii give hysteresis: within 16 blocks the gate closes, beyond 52 it opens, and in
     * between its current state is kept. Standing at 30 blocks therefore changes nothing.
     */
    private static final double CLOSE_DISTANCE_SQUARED = 16.0D * 16.0D;
    private static final double RELEASE_DISTANCE_SQUARED = 52.0D * 52.0D;
    /**
     * Shared by all players and servers in the process; reset() restarts the five-tick phase.
     */
    private static int elapsedTicks;

    private DefiledChapelEncounterService() {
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
        ServerLevel level = DefiledChapelLocationProvider.targetLevel(player);
        if (level == null) {
            return;
        }
        QuestTarget savedGate = DefiledChapelLocationProvider.savedGate(
            level, player.getUUID());
        // A missing gate, or a gate saved for a different dimension than this instance level,
        // leaves the blocks untouched.
        if (savedGate == null
                || !level.dimension().location().equals(savedGate.dimension())) {
            return;
        }
        BlockPos gate = BlockPos.containing(savedGate.x(), savedGate.y(), savedGate.z());
        // The arena centre is ARENA_OFFSET_Z (18) blocks along +z from the gate. The distance test
        // and the old reward-gate position both derive from it.
        BlockPos arena = gate.offset(0, 0, DefiledChapelLocationProvider.ARENA_OFFSET_Z);
        clearLegacyRewardGate(level, arena);

        QuestStatus bossStatus = QuestProgress.status(player,
            DefiledChapelLocationProvider.BOSS_QUEST);
        // A finished boss, or one waiting for the NPC turn-in, keeps the gate open so the player
        // can leave.
        if (bossStatus == QuestStatus.COMPLETED
                || QuestService.isAwaitingNpcTurnIn(player,
                DefiledChapelLocationProvider.BOSS_QUEST)) {
            setEntranceGate(level, gate, false);
            return;
        }
        // If the quest is not active, or the player is in another level, the gate opens regardless
        // of distance.
        if (bossStatus != QuestStatus.ACTIVE || player.serverLevel() != level) {
            setEntranceGate(level, gate, false);
            return;
        }
        // Squared distance to the arena block's centre, compared with the squared radii above.
        double distance = player.distanceToSqr(arena.getX() + 0.5D, arena.getY() + 0.5D,
            arena.getZ() + 0.5D);
        if (distance <= CLOSE_DISTANCE_SQUARED) {
            setEntranceGate(level, gate, true);
        } else if (distance >= RELEASE_DISTANCE_SQUARED) {
            setEntranceGate(level, gate, false);
        }
    }

    private static void setEntranceGate(ServerLevel level, BlockPos gate, boolean closed) {
        setBarWall(level, gate, closed);
    }

    private static void clearLegacyRewardGate(ServerLevel level, BlockPos arena) {
        // Removes the bar wall an older layout left behind the arena as a reward-room gate.
        setBarWall(level, arena.offset(0, 0, 13), false);
    }

    /**
     * Works on a 3-wide, 3-tall wall: x from -1 to +1 and y from 0 to 2 at the centre's z. Closing
     * only fills air or replaceable blocks, and opening only removes iron bars, so other blocks in
     * that wall are never changed.
     */
    private static void setBarWall(ServerLevel level, BlockPos center, boolean closed) {
        for (int offsetX = -1; offsetX <= 1; offsetX++) {
            for (int y = 0; y <= 2; y++) {
                BlockPos position = center.offset(offsetX, y, 0);
                if (closed) {
                    if (level.getBlockState(position).isAir()
                            || level.getBlockState(position).canBeReplaced()) {
                        level.setBlock(position, Blocks.IRON_BARS.defaultBlockState(), 2);
                    }
                } else if (level.getBlockState(position).is(Blocks.IRON_BARS)) {
                    level.setBlock(position, Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
    }
}
