/*
 * Every fifth call to tick, this keeps each online player's Lifestealer crypt arena in step with
 * their boss quest. It first finds the player's instance level and the gate saved in it, then
 * derives the ritual spot and an entrance wall position from that gate. Each update removes
 * leftover iron bars and water or dark-ice channels around the ritual spot. It then either clears
 * the ritual quest target and opens the wall, or restores and publishes the skull target and
 * closes or opens the wall by distance. The only shared state is the static tick counter, which
 * reset zeroes.
 */
package com.elneren.megabic.quest;

import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class LifestealerCryptEncounterService {
    private static final ResourceLocation LIFESTEALER_SKULL = ResourceLocation.fromNamespaceAndPath("born_in_chaos_v1", "lifestealer_skull");
    private static final ResourceLocation RITUAL_ICON = ResourceLocation.fromNamespaceAndPath("born_in_chaos_v1", "textures/item/lifestealer_skull_item.png");
    private static final ResourceLocation DARK_ICE = ResourceLocation.fromNamespaceAndPath("born_in_chaos_v1", "dark_ice");
    /**
     * Work runs only when the counter is a multiple of this value, so on calls 5, 10, 15 and so
     * on.
     */
    private static final int UPDATE_INTERVAL_TICKS = 5;
    /**
     * Squared so it can be compared directly with distanceToSqr without a square root: 16 blocks
     * gives 256.
     */
    private static final double CLOSE_DISTANCE_SQUARED = 16.0 * 16.0;
    /**
     * 52 blocks gives 2704; any distance between 256 and 2704 leaves the wall as it already is.
     */
    private static final double RELEASE_DISTANCE_SQUARED = 52.0 * 52.0;

    /**
     * Counts calls to tick since the last reset; it is static, so it is shared by all players and
     * levels.
     */
    private static int elapsedTicks;

    private LifestealerCryptEncounterService() {
    }

    public static void reset() {
        elapsedTicks = 0;
    }

    /**
     * Players are only updated on every fifth call, so wall and target changes can lag by up to
     * four calls.
     */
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
        // Players without a crypt instance level are skipped entirely, including the cleanup
        // below.
        ServerLevel level = LifestealerCryptLocationProvider.targetLevel(player);
        if (level == null) {
            return;
        }

        QuestTarget gateTarget = LifestealerCryptLocationProvider.savedGate(level, player.getUUID());
        // The gate must belong to the same dimension as the level, or the positions derived from
        // it would point into the wrong world.
        if (gateTarget == null || !level.dimension().location().equals(gateTarget.dimension())) {
            return;
        }

        // containing floors each coordinate: a gate at (10.7, 64.2, -3.5) gives (10, 64, -4), so
        // the ritual spot is (10, 49, 48) and the entrance wall is centred on (10, 49, 31).
        BlockPos gatePos = BlockPos.containing(gateTarget.x(), gateTarget.y(), gateTarget.z());
        BlockPos ritualPos = gatePos.offset(0, LifestealerCryptLocationProvider.ARENA_OFFSET_Y, LifestealerCryptLocationProvider.ARENA_OFFSET_Z);
        BlockPos combatGatePos = ritualPos.offset(0, 0, -17);
        // Cleanup runs before the quest-status checks, so it happens on every update whatever the
        // quest state.
        clearLegacyRewardGate(level, ritualPos);
        clearLegacySoulChannels(level, ritualPos);

        QuestStatus status = QuestProgress.status(player, LifestealerCryptLocationProvider.BOSS_QUEST);
        // Once the boss is done or waiting to be handed in, the ritual target is withdrawn and the
        // wall opened so the player is not held in the arena.
        if (status == QuestStatus.COMPLETED || QuestService.isAwaitingNpcTurnIn(player, LifestealerCryptLocationProvider.BOSS_QUEST)) {
            RitualQuestTargetService.clear(player, LifestealerCryptLocationProvider.BOSS_QUEST);
            setEntranceGate(level, combatGatePos, false);
            return;
        }

        // Any status other than ACTIVE gets the same treatment as a finished quest.
        if (status != QuestStatus.ACTIVE) {
            RitualQuestTargetService.clear(player, LifestealerCryptLocationProvider.BOSS_QUEST);
            setEntranceGate(level, combatGatePos, false);
            return;
        }

        // While the player is in a different level, the wall is opened instead of being left
        // closed.
        if (player.serverLevel() != level) {
            setEntranceGate(level, combatGatePos, false);
            return;
        }

        // This runs before publishing, so a skull that was restored on this update is already in
        // place when the target is sent.
        LifestealerRitualEvents.ensureRitualAvailable(player, level, ritualPos);
        // The target is republished on every update while the quest is active and the player is in
        // the instance.
        RitualQuestTargetService.publish(
                player,
                level,
                LifestealerCryptLocationProvider.BOSS_QUEST,
                ritualPos,
                List.of(LIFESTEALER_SKULL),
                RITUAL_ICON,
                0xFFB752D6,
                "@megacore.translate:target.megabic.lifestealer_skull",
                "@megacore.translate:objective.megabic.break_skull"
        );

        // Offsets of 0.5 measure from the centre of the ritual block rather than from its corner.
        double distance = player.distanceToSqr(ritualPos.getX() + 0.5, ritualPos.getY() + 0.5, ritualPos.getZ() + 0.5);
        // At 10 blocks (100) the wall closes, at 60 blocks (3600) it opens, and at 30 blocks (900)
        // neither branch runs.
        if (distance <= CLOSE_DISTANCE_SQUARED) {
            setEntranceGate(level, combatGatePos, true);
        } else if (distance >= RELEASE_DISTANCE_SQUARED) {
            setEntranceGate(level, combatGatePos, false);
        }
    }

    /**
     * Delegates to the shared 3x3 wall routine centred on the given position.
     */
    private static void setEntranceGate(ServerLevel level, BlockPos center, boolean closed) {
        setBarWall(level, center, closed);
    }

    /**
     * The old wall sits 18 blocks in +z from the ritual spot; only iron bars there are removed,
     * and other blocks are kept.
     */
    private static void clearLegacyRewardGate(ServerLevel level, BlockPos ritualPos) {
        setBarWall(level, ritualPos.offset(0, 0, 18), false);
    }

    /**
     * Checks x offsets from -7 to -4 and from 4 to 7 at z offsets of -5 and 5, which is 16
     * positions at the ritual height.
     */
    private static void clearLegacySoulChannels(ServerLevel level, BlockPos ritualPos) {
        for (int x = -7; x <= 7; x++) {
            if (Math.abs(x) <= 3) {
                continue;
            }
            for (int z : new int[] {-5, 5}) {
                BlockPos pos = ritualPos.offset(x, 0, z);
                BlockState existing = level.getBlockState(pos);
                if (existing.is(Blocks.WATER)
                        || DARK_ICE.equals(BuiltInRegistries.BLOCK.getKey(existing.getBlock()))) {
                    // Only UPDATE_CLIENTS is passed, so clients see the change but the
                    // neighbour-update flag is not set.
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /**
     * Covers x from -1 to 1 and y from 0 to 2 at the centre's z. Closing fills only air or
     * replaceable blocks, so solid blocks stay in place. Opening removes only iron bars, so
     * repeated calls in either direction make no further changes.
     */
    private static void setBarWall(ServerLevel level, BlockPos center, boolean closed) {
        for (int x = -1; x <= 1; x++) {
            for (int y = 0; y <= 2; y++) {
                BlockPos pos = center.offset(x, y, 0);
                if (closed) {
                    if (level.getBlockState(pos).isAir() || level.getBlockState(pos).canBeReplaced()) {
                        level.setBlock(pos, Blocks.IRON_BARS.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                } else if (level.getBlockState(pos).is(Blocks.IRON_BARS)) {
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
    }
}
