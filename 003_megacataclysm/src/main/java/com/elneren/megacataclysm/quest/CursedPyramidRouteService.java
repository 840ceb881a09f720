/*
 * Tracks each player's progress through the ordered checkpoint list of the pyramid instance,
 * moving a cursor forward when the player comes within reach of the next checkpoint. Progress
 * lives in a static map keyed by player UUID and is mirrored into one compound tag in the player's
 * persistent data, so a dropped map entry is rebuilt lazily from that tag. tick is the only method
 * that advances the cursor, while peek, isComplete and hudProgress read progress without changing
 * it. The boss quest target stays suppressed until the cursor passes the last checkpoint. entered
 * restarts the route, and copyPersisted, forget and resetRuntime keep the map consistent across
 * player replacement, departure and server start.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.MegaCataclysm;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.QuestTargetingService;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

/**
 * Strict seven-stage traversal for the Cursed Pyramid boss wing.
 *
 * <p>The route state exists only in memory and ordinary player data.
 */
final class CursedPyramidRouteService {
    /**
     * Compared against distanceToSqr, so no square root is needed; 16.0 means the player must be
     * within 4 blocks of the checkpoint block's centre.
     */
    private static final double REACH_DISTANCE_SQUARED = 16.0D;
    /**
     * A missing entry is not an error: tick recreates it from persistent data, and the read-only
     * queries fall back to that data without caching it.
     */
    private static final Map<UUID, RouteState> STATES = new HashMap<>();
    /**
     * Key of the compound tag in player persistent data that holds the dimension, inside flag and
     * cursor.
     */
    private static final String SAVED_ROUTE = "megacataclysm.cursed_pyramid_route_v1";
    private static final String SAVED_DIMENSION = "dimension";
    private static final String SAVED_INSIDE = "inside";
    private static final String SAVED_NEXT_INDEX = "next_index";
    /**
     * Written into every record and required when reading, so a record whose dimension string
     * differs decodes as no progress.
     */
    private static final ResourceLocation SAVED_INSTANCE_DIMENSION =
            ResourceLocation.fromNamespaceAndPath("megacataclysm", "cursed_pyramid_instance");

    private CursedPyramidRouteService() {
    }

    /**
     * Does nothing outside the instance dimension. Otherwise it overwrites both the map entry and
     * the stored tag with cursor 0 and inside=true, so re-entering always restarts the route. It
     * also hides the boss target, shows the first checkpoint and resyncs quests.
     */
    static void entered(ServerPlayer player) {
        if (!player.level().dimension().equals(CursedPyramidStage.INSTANCE_DIMENSION)) return;
        final RouteState state = new RouteState(true, 0);
        STATES.put(player.getUUID(), state);
        persist(player, state);
        suppressBossTarget(player, true);
        announceCurrent(player, 0);
        QuestService.syncAll(player, "");
        MegaCataclysm.LOGGER.info("Reset Cursed Pyramid route for {} on instance entry",
                player.getGameProfile().getName());
    }

    /**
     * Returns the checkpoint the player should head for, or null when outside, when the runtime is
     * not ready, when no quest owns the route, or when the route is complete. Entry and exit
     * bookkeeping runs before the ready and owner checks, so dimension changes are recorded even
     * when nothing else happens.
     */
    @Nullable
    static RouteCheckpoint tick(ServerPlayer player, @Nullable final ResourceLocation ownerQuest) {
        final UUID playerId = player.getUUID();
        final boolean inside = player.level().dimension()
                .equals(CursedPyramidStage.INSTANCE_DIMENSION);
        // Restores from persistent data on the first tick after the entry was removed by forget,
        // copyPersisted or resetRuntime.
        final RouteState state = STATES.computeIfAbsent(playerId,
                ignored -> restored(player));

        // The tag is rewritten only on the inside-to-outside transition rather than every tick,
        // while suppression is reapplied on every call made outside.
        if (!inside) {
            if (state.inside) {
                state.inside = false;
                persist(player, state);
            }
            suppressBossTarget(player, true);
            return null;
        }
        // Handles arriving without a call to entered, so the stored cursor is kept. For example, a
        // stored cursor of 3 of 7 announces 4/7 and keeps suppression, while a stored cursor of 7
        // announces nothing and lifts it.
        if (!state.inside) {
            state.inside = true;
            persist(player, state);
            // Keep the boss target suppressed until the restored route is complete.
            suppressBossTarget(player, state.nextIndex < CursedPyramidStage.ROUTE_CHECKPOINTS_LOCAL.size());
            if (state.nextIndex < CursedPyramidStage.ROUTE_CHECKPOINTS_LOCAL.size()) {
                announceCurrent(player, state.nextIndex);
            }
            MegaCataclysm.LOGGER.info("Restored Cursed Pyramid route for {} after dimension entry at {}/{}",
                    player.getGameProfile().getName(), state.nextIndex,
                    CursedPyramidStage.ROUTE_CHECKPOINTS_LOCAL.size());
        }

        // worldPosition depends on the runtime's anchor for this player, so nothing below runs
        // until the runtime reports ready.
        if (!CursedPyramidStage.RUNTIME.isReady(player)) return null;

        // Strip diamond and gold authoring marker blocks at the checkpoints in loaded chunks.
        removeLoadedAuthoringMarkers(player);

        if (ownerQuest == null) return null;

        // Only the current checkpoint is tested, so one call advances by at most one.
        if (state.nextIndex < CursedPyramidStage.ROUTE_CHECKPOINTS_LOCAL.size()) {
            final BlockPos current = worldPosition(player, state.nextIndex);
            // Distance is measured to the block centre. A checkpoint at (100,65,200) has its
            // centre at (100.5,65.5,200.5), so a player at (103.5,65.5,200.5) is 9 away squared,
            // which is within 16, and the cursor advances.
            if (player.distanceToSqr(current.getX() + 0.5D, current.getY() + 0.5D,
                    current.getZ() + 0.5D) <= REACH_DISTANCE_SQUARED) {
                // Pre-increment makes completed the 1-based count just finished: moving from index
                // 2 to 3 shows 3/7 and plays the sound at pitch 1.0 + 3 × 0.08 = 1.24.
                final int completed = ++state.nextIndex;
                persist(player, state);
                player.displayClientMessage(Component.translatable(
                        "message.megacataclysm.pyramid.route_completed", completed,
                        CursedPyramidStage.ROUTE_CHECKPOINTS_LOCAL.size()), true);
                player.level().playSound(null, player.blockPosition(),
                        SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS,
                        0.45F, 1.0F + completed * 0.08F);
                QuestService.syncAll(player, "");
                MegaCataclysm.LOGGER.info("Cursed Pyramid route checkpoint {}/{} reached by {} at {}",
                        completed, CursedPyramidStage.ROUTE_CHECKPOINTS_LOCAL.size(),
                        player.getGameProfile().getName(), current);
            }
        }

        // Also covers the call that just reached the last checkpoint; from then on every tick
        // lifts suppression and returns null.
        if (state.nextIndex >= CursedPyramidStage.ROUTE_CHECKPOINTS_LOCAL.size()) {
            suppressBossTarget(player, false);
            return null;
        }
        final int index = state.nextIndex;
        final BlockPos target = worldPosition(player, index);
        // number is the 1-based position of the pending checkpoint, paired with the route length.
        return new RouteCheckpoint(ownerQuest,
                new QuestTarget(CursedPyramidStage.INSTANCE_DIMENSION.location(),
                        target.getX(), target.getY(), target.getZ()),
                index + 1, CursedPyramidStage.ROUTE_CHECKPOINTS_LOCAL.size());
    }

    /** Non-consuming label query without cursor mutation or reach auto-advance. */
    @Nullable
    static RouteCheckpoint peek(ServerPlayer player, @Nullable final ResourceLocation ownerQuest) {
        // Yields the same target tick would return, but never advances, persists, strips markers
        // or inserts into the map. It returns null once the route is complete.
        if (ownerQuest == null
                || !player.level().dimension().equals(CursedPyramidStage.INSTANCE_DIMENSION)
                || !CursedPyramidStage.RUNTIME.isReady(player)) {
            return null;
        }
        final RouteState state = snapshot(player);
        final int index = state.nextIndex;
        if (index >= CursedPyramidStage.ROUTE_CHECKPOINTS_LOCAL.size()) return null;
        final BlockPos target = worldPosition(player, index);
        return new RouteCheckpoint(ownerQuest,
                new QuestTarget(CursedPyramidStage.INSTANCE_DIMENSION.location(),
                        target.getX(), target.getY(), target.getZ()),
                index + 1, CursedPyramidStage.ROUTE_CHECKPOINTS_LOCAL.size());
    }

    /**
     * Also needs the stored inside flag, so the result is false while in the instance until
     * entered or tick has marked the player inside.
     */
    static boolean isComplete(ServerPlayer player) {
        final RouteState state = snapshot(player);
        return player.level().dimension().equals(CursedPyramidStage.INSTANCE_DIMENSION)
                && state.inside
                && state.nextIndex >= CursedPyramidStage.ROUTE_CHECKPOINTS_LOCAL.size();
    }

    /**
     * inside is reported only when the stored flag and the current dimension agree; the HUD policy
     * decides what, if anything, to show.
     */
    static Optional<CursedPyramidRouteHudPolicy.Progress> hudProgress(ServerPlayer player) {
        final RouteState state = snapshot(player);
        final boolean inside = state.inside
                && player.level().dimension().equals(CursedPyramidStage.INSTANCE_DIMENSION);
        return CursedPyramidRouteHudPolicy.resolve(inside, state.nextIndex,
                CursedPyramidStage.ROUTE_CHECKPOINTS_LOCAL.size());
    }

    /**
     * Copies the tag onto the replacement player and drops its map entry, so the next access
     * rebuilds state from the copied tag instead of reusing an older entry.
     */
    static void copyPersisted(ServerPlayer original, ServerPlayer replacement) {
        final CompoundTag source = original.getPersistentData();
        if (source.contains(SAVED_ROUTE)) {
            replacement.getPersistentData().put(SAVED_ROUTE,
                    source.getCompound(SAVED_ROUTE).copy());
        }
        STATES.remove(replacement.getUUID());
    }

    static void forget(UUID playerId) {
        STATES.remove(playerId);
    }

    static void resetRuntime() {
        STATES.clear();
    }

    /**
     * Read-only fallback: a restored state is returned but not stored in STATES.
     */
    private static RouteState snapshot(ServerPlayer player) {
        final RouteState state = STATES.get(player.getUUID());
        return state == null ? restored(player) : state;
    }

    /**
     * A player with no stored tag yields an empty compound, which decodes to outside with cursor
     * 0.
     */
    private static RouteState restored(ServerPlayer player) {
        final CompoundTag root = player.getPersistentData().getCompound(SAVED_ROUTE);
        final PersistedRouteState restored = decodePersisted(
                root, CursedPyramidStage.ROUTE_CHECKPOINTS_LOCAL.size());
        return new RouteState(restored.inside(), restored.nextIndex());
    }

    /** Reads route progress from player data, clamping the cursor to the route length. */
    static PersistedRouteState decodePersisted(CompoundTag root, int total) {
        final ResourceLocation dimension = ResourceLocation.tryParse(root.getString(SAVED_DIMENSION));
        // The cursor is clamped into 0..total, so with total 7 a stored 9 reads as complete (7)
        // and a stored -2 reads as 0.
        if (SAVED_INSTANCE_DIMENSION.equals(dimension) && root.contains(SAVED_NEXT_INDEX)) {
            return new PersistedRouteState(root.getBoolean(SAVED_INSIDE),
                    Math.clamp(root.getInt(SAVED_NEXT_INDEX), 0, total));
        }
        return new PersistedRouteState(false, 0);
    }

    private static void persist(ServerPlayer player, RouteState state) {
        player.getPersistentData().put(SAVED_ROUTE,
                encodePersisted(state.inside, state.nextIndex));
    }

    /** Writes route progress in the player-data format read by {@link #decodePersisted}. */
    static CompoundTag encodePersisted(boolean inside, int nextIndex) {
        // The dimension string written here is the one decodePersisted requires, so records from
        // this method always decode.
        final CompoundTag root = new CompoundTag();
        root.putString(SAVED_DIMENSION, SAVED_INSTANCE_DIMENSION.toString());
        root.putBoolean(SAVED_INSIDE, inside);
        root.putInt(SAVED_NEXT_INDEX, nextIndex);
        return root;
    }

    /**
     * index is 0-based; the message shows index + 1 out of the route length.
     */
    private static void announceCurrent(ServerPlayer player, int index) {
        player.displayClientMessage(Component.translatable(
                "message.megacataclysm.pyramid.route_next", index + 1,
                CursedPyramidStage.ROUTE_CHECKPOINTS_LOCAL.size()), true);
    }

    private static void suppressBossTarget(ServerPlayer player, boolean suppressed) {
        QuestTargetingService.setQuestTargetSuppressed(player,
                CursedPyramidStage.BOSS_QUEST, suppressed);
    }

    /**
     * Converts a local checkpoint offset into world coordinates through the runtime's anchor for
     * this player's instance.
     */
    private static BlockPos worldPosition(ServerPlayer player, int index) {
        final QuestTarget target = CursedPyramidStage.RUNTIME.authoredAnchor(
                player, CursedPyramidStage.ROUTE_CHECKPOINTS_LOCAL.get(index));
        return new BlockPos(target.x(), target.y(), target.z());
    }

    /**
     * For each checkpoint, scans a column starting at the checkpoint block and rising as many
     * blocks as its marker height; for example, a height of 4 checks y through y+3.
     */
    private static void removeLoadedAuthoringMarkers(ServerPlayer player) {
        final ServerLevel level = CursedPyramidStage.RUNTIME.instanceLevel(player);
        if (level == null) return;

        for (int checkpoint = 0;
             checkpoint < CursedPyramidStage.ROUTE_CHECKPOINTS_LOCAL.size();
             checkpoint++) {
            final BlockPos bottom = worldPosition(player, checkpoint);
            final int markerHeight = CursedPyramidStage.ROUTE_AUTHORING_MARKER_HEIGHTS.get(checkpoint);
            for (int height = 0; height < markerHeight; height++) {
                final BlockPos position = bottom.above(height);
                // Unloaded positions are skipped rather than read, so this scan never loads
                // chunks.
                if (!level.hasChunkAt(position)) continue;
                if (!level.getBlockState(position).is(Blocks.DIAMOND_BLOCK)
                        && !level.getBlockState(position).is(Blocks.GOLD_BLOCK)) {
                    continue;
                }
                // UPDATE_ALL notifies neighbours and sends the change to clients.
                level.setBlock(position, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * number is 1-based and total is the route length, for display as number/total.
     */
    record RouteCheckpoint(ResourceLocation ownerQuest, QuestTarget target, int number, int total) {
    }

    /** Route progress as stored in player data. */
    record PersistedRouteState(boolean inside, int nextIndex) {
    }

    /**
     * Mutable per-player cursor; inside records whether the player was in the instance dimension
     * when last seen.
     */
    private static final class RouteState {
        private boolean inside;
        private int nextIndex;

        private RouteState(boolean inside, int nextIndex) {
            this.inside = inside;
            this.nextIndex = nextIndex;
        }
    }
}
