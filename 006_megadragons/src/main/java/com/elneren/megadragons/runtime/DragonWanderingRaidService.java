/*
 * Runs the wandering-dragon raid cycle once the saga is complete, called each tick with state
 * saved in DragonWorldData. When no raid is running, it schedules the next one against active play
 * time and starts it once that time is reached. During a raid it checks the dragon and its target,
 * and ends the raid as an escape on a lost target or timeout. Otherwise it keeps the dragon
 * damageable and aggressive. onDeath is the victory path: it issues the scale shard, grants
 * rewards and reschedules, and every way a raid ends calls scheduleNext.
 */
package com.elneren.megadragons.runtime;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;

final class DragonWanderingRaidService {
    /**
     * 36000 ticks is 30 minutes at 20 ticks per second; with the random part the wait is 30 to 60
     * minutes of active play.
     */
    static final int MINIMUM_WAIT_TICKS = 30 * 60 * 20;
    static final int RANDOM_WAIT_TICKS = 30 * 60 * 20;
    /**
     * 3600 ticks, or three minutes, before an unfinished raid ends as an escape.
     */
    static final int MAXIMUM_RAID_TICKS = 3 * 60 * 20;
    /**
     * Squared so it compares directly with distanceToSqr without a square root.
     */
    private static final double MAXIMUM_TARGET_DISTANCE_SQUARED = 192D * 192D;

    private DragonWanderingRaidService() {}

    static void tick(ServerLevel level, DragonWorldData data, List<ServerPlayer> players) {
        if (!data.sagaComplete()) return;
        if (data.wanderingDragon() == null) {
            // A stored time of zero or less means nothing is scheduled, so the first tick after
            // the saga only schedules.
            if (data.nextWanderingRaidAt() <= 0L) {
                scheduleNext(level, data);
                return;
            }
            if (data.activePlayTicks() >= data.nextWanderingRaidAt()) {
                start(level, data, players);
            }
            return;
        }
        Entity entity = level.getEntity(data.wanderingDragon());
        ServerPlayer target = data.wanderingTarget() == null ? null
                : level.getServer().getPlayerList().getPlayer(data.wanderingTarget());
        // A missing entity, or a mob no longer flagged as a wandering raider, ends the raid
        // quietly and reschedules.
        if (!(entity instanceof Mob dragon)
                || !IceAndFireDragonAdapter.isWanderingRaid(dragon)) {
            scheduleNext(level, data);
            return;
        }
        // The target must be online, alive, not spectating, in this level and within 192 blocks.
        boolean validTarget = target != null && target.isAlive()
                && !target.isSpectator()
                && target.serverLevel() == level
                && target.distanceToSqr(dragon) <= MAXIMUM_TARGET_DISTANCE_SQUARED;
        // An invalid target or an expired timer retires the dragon without rewards, discards it
        // and announces its escape.
        if (!validTarget || data.wanderingRaidTicks() >= MAXIMUM_RAID_TICKS) {
            DragonBossRewards.retireWandering(level, dragon);
            DragonEncounterHudService.close(dragon);
            dragon.discard();
            scheduleNext(level, data);
            broadcast(level, Component.translatable("message.megadragons.wandering.escaped"));
            return;
        }
        // Advances the elapsed count that is checked against MAXIMUM_RAID_TICKS.
        data.tickWanderingRaid();
        // Keep the raiding dragon damageable and aimed at its target.
        dragon.setInvulnerable(false);
        IceAndFireDragonAdapter.resumeAggression(dragon, target);
        DragonEncounterHudService.update(level, dragon);
    }

    /**
     * True only for a flagged raider whose UUID matches the one recorded in world data, so other
     * dragons never take the raid paths.
     */
    static boolean isExpected(Mob dragon) {
        if (!(dragon.level() instanceof ServerLevel level)) return false;
        return IceAndFireDragonAdapter.isWanderingRaid(dragon)
                && dragon.getUUID().equals(DragonWorldData.get(level).wanderingDragon());
    }

    /**
     * Returns false and does nothing for any dragon that is not the expected raider. Otherwise it
     * closes the HUD, discards the dragon whether or not a shard was issued, and returns true.
     */
    static boolean onDeath(Mob dragon) {
        if (!(dragon.level() instanceof ServerLevel level)
                || !isExpected(dragon)) return false;
        DragonWorldData data = DragonWorldData.get(level);
        ServerPlayer target = data.wanderingTarget() == null ? null
                : level.getServer().getPlayerList().getPlayer(data.wanderingTarget());
        DragonEncounterHudService.close(dragon);
        if (!DragonScaleShardDropService.dropWanderingVictory(
                level, dragon, target)) {
            // No shard could be issued: end the raid without victory rewards.
            scheduleNext(level, data);
            dragon.discard();
            return true;
        }
        DragonBossRewards.wanderingVictory(level, dragon);
        scheduleNext(level, data);
        broadcast(level, Component.translatable("message.megadragons.wandering.defeated"));
        dragon.discard();
        return true;
    }

    /**
     * With no players it returns without rescheduling, so the next tick tries again. The profile
     * is drawn uniformly from the first ROSTER_SIZE profiles.
     */
    private static void start(ServerLevel level, DragonWorldData data, List<ServerPlayer> players) {
        if (players.isEmpty()) return;
        ServerPlayer target = players.get(level.random.nextInt(players.size()));
        DragonEncounterProfile profile = DragonEncounterProfile.values()[
                level.random.nextInt(DragonEncounterProfile.ROSTER_SIZE)];
        // Counts players within 192 blocks of the target, the target included, capped at 4.
        int participants = (int) players.stream()
                .filter(player -> player.distanceToSqr(target)
                        <= MAXIMUM_TARGET_DISTANCE_SQUARED)
                .limit(4).count();
        BlockPos spawn = spawnPosition(level, target);
        Mob dragon = IceAndFireDragonAdapter.spawn(level, target, spawn,
                profile, participants, 1.0F, false);
        if (dragon == null) {
            scheduleNext(level, data);
            return;
        }
        // The ground below the spawn column goes to prepareWandering; if that fails, the dragon is
        // retired and discarded before rescheduling.
        BlockPos ground = level.getHeightmapPos(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn);
        if (!DragonBossRewards.prepareWandering(level, dragon, ground)) {
            DragonBossRewards.retireWandering(level, dragon);
            dragon.discard();
            scheduleNext(level, data);
            return;
        }
        IceAndFireDragonAdapter.activateWanderingRaid(dragon, target, participants);
        data.beginWanderingRaid(dragon.getUUID(), target.getUUID());
        DragonEncounterHudService.update(level, dragon);
        broadcast(level, Component.translatable("message.megadragons.wandering.arrives",
                target.getDisplayName()));
    }

    /**
     * Picks a random point 84 blocks from the target horizontally. Height is at least 34 above
     * that surface and 30 above the target, capped 12 below the build limit. Example: surface 64
     * and target y 70 give max(98, 100) = 100.
     */
    private static BlockPos spawnPosition(ServerLevel level, ServerPlayer target) {
        double angle = level.random.nextDouble() * Math.PI * 2D;
        int x = Mth.floor(target.getX() + Math.cos(angle) * 84D);
        int z = Mth.floor(target.getZ() + Math.sin(angle) * 84D);
        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        int y = Math.max(surface + 34, Mth.floor(target.getY()) + 30);
        return new BlockPos(x, Math.min(level.getMaxBuildHeight() - 12, y), z);
    }

    private static void scheduleNext(ServerLevel level, DragonWorldData data) {
        // nextInt(RANDOM_WAIT_TICKS + 1) makes the random part range 0 to 36000 inclusive.
        long delay = MINIMUM_WAIT_TICKS
                + level.random.nextInt(RANDOM_WAIT_TICKS + 1);
        data.scheduleNextWanderingRaid(data.activePlayTicks() + delay);
    }

    private static void broadcast(ServerLevel level, Component message) {
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            player.displayClientMessage(message, false);
        }
    }
}
