/*
 * Runs the boss encounter at the authored ship location. The ship's spawner block may tick only
 * once the hull chunks are loaded, a quest fighter is near and twenty crew have been summoned.
 * Crew deaths are tracked, and crew that drift off the deck are teleported back. The spawned
 * kraken is claimed as the tracked boss, and its final-phase death is recorded. A once-per-second
 * server tick reconciles a missing boss by re-placing the spawner, syncs quest progress and
 * restores the journal lectern. Shared state lives in KrakenWorldData and in the spawner's pirate
 * UUID list, reached through the mixin accessor.
 */
package com.elneren.megabossesrise;

import com.elneren.megabossesrise.mixin.KrakenSpawnerAccess;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.location.LocationLifecycle;
import com.elneren.megacore.npc.NpcNarrationEvent;
import com.elneren.megacore.npc.NpcService;
import com.elneren.megacore.quest.QuestBlockTargetService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.travel.FastTravelService;
import com.elneren.megacore.travel.FastTravelWorldData;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.unusual.block_factorys_bosses.block.entity.KrakenSpawnerBlockEntity;

public final class KrakenRuntime {
    /**
     * Persistent-data flag on every summoned crew mob; crewDied and recoverCrew act only on mobs
     * that carry it.
     */
    private static final String CREW = "megabossesrise:ship_crew";
    /**
     * Per-mob count of consecutive ticks spent off the ship, stored capped at 100.
     */
    private static final String OVERBOARD_TICKS = "megabossesrise:overboard_ticks";
    /**
     * Registry id that reconcile uses to place a fresh spawner block at the ship anchor.
     */
    private static final ResourceLocation SPAWNER = ResourceLocation.parse("block_factorys_bosses:kraken_spawner");
    private KrakenRuntime() {}
    /**
     * Compares squared distances to the block centre, so no square root is needed; radius 64
     * accepts up to 4096.
     */
    private static boolean near(Entity e, BlockPos p, int radius) {return e.distanceToSqr(p.getCenter()) <= radius * radius;}
    /**
     * A player counts as a fighter while the sail, crew or fight step is active.
     */
    private static boolean needsFight(ServerPlayer player) {return KrakenQuest.active(player, KrakenQuest.SAIL)
            || KrakenQuest.active(player, KrakenQuest.CREW) || KrakenQuest.active(player, KrakenQuest.FIGHT);}
    /**
     * Returns the ship only when its spawner anchor is exactly the given position, so spawners
     * anywhere else are treated as unowned and left alone.
     */
    private static AuthoredLocationRecord ownedShip(ServerLevel level, BlockPos spawner) {
        AuthoredLocationRecord ship = KrakenQuest.site(level.getServer(), KrakenQuest.SHIP);
        return ship == null || !ship.requireAnchor(KrakenQuest.SPAWNER).equals(spawner) ? null : ship;
    }

    /**
     * Requires a committed record and every chunk under the structure bounds plus a one-chunk
     * margin, with their entities loaded; for example minX 100 is chunk 6, so the scan starts at
     * chunk 5. A committed record without bounds throws here.
     */
    private static boolean hullLoaded(ServerLevel level, AuthoredLocationRecord ship) {
        if (ship.lifecycle() != LocationLifecycle.COMMITTED) return false;
        BoundingBox box = ship.structureBounds().orElseThrow().toBoundingBox();
        for (int x = (box.minX() >> 4) - 1; x <= (box.maxX() >> 4) + 1; x++)
            for (int z = (box.minZ() >> 4) - 1; z <= (box.maxZ() >> 4) + 1; z++)
                if (!level.hasChunk(x, z) || !level.areEntitiesLoaded(ChunkPos.asLong(x, z))) return false;
        return true;
    }

    /** Spawners outside the owned ship tick freely; the ship's spawner waits for a loaded hull, a nearby fighter and a prepared crew. */
    public static boolean mayTickSpawner(ServerLevel level, BlockPos pos) {
        AuthoredLocationRecord ship = ownedShip(level, pos);
        if (ship == null) return true;
        KrakenWorldData data = KrakenWorldData.get(level);
        // The reward call runs on every check, and its result must be true for the owned spawner
        // to tick.
        boolean rewardReady = ExpeditionBossRewards.kraken(level, data.defeated);
        if (level.getBlockEntity(pos) instanceof KrakenSpawnerAccess access) {
            // Drops crew already recorded dead from the spawner list and marks the block entity
            // changed so the pruned list is saved.
            if (access.megabossesrise$pirates().removeAll(data.deadCrew)) level.getBlockEntity(pos).setChanged();
            // On peaceful, the whole crew state in world data and on the spawner is reset, so
            // summoning starts again from zero.
            if (level.getDifficulty() == Difficulty.PEACEFUL && !access.megabossesrise$pirates().isEmpty()) {
                data.deadCrew.clear();
                data.crewPrepared = false;
                data.crewSpawned = 0;
                data.setDirty();
                access.megabossesrise$pirates().clear();
                access.megabossesrise$setSpawnedPirates(false);
                level.getBlockEntity(pos).setChanged();
            }
        }
        // Ticking needs all of these: rewards ready, not peaceful, not defeated, no tracked boss,
        // a loaded hull and a fighter within 64 blocks.
        boolean ready = rewardReady && level.getDifficulty() != Difficulty.PEACEFUL
            && !data.defeated && data.boss == null && hullLoaded(level, ship)
            && level.players().stream().anyMatch(p -> needsFight(p) && near(p, pos, 64));
        // Once the battle has started, crew preparation is skipped; before that, the spawner stays
        // blocked until prepareCrew reports twenty crew.
        return ready && (data.battleStarted || prepareCrew(level, ship, data));
    }

    /**
     * Summons crew in batches, at most one attempt every 20 game ticks and only while a fighter is
     * within 32 blocks. Returns whether the full crew of twenty exists.
     */
    private static boolean prepareCrew(ServerLevel level, AuthoredLocationRecord ship, KrakenWorldData data) {
        if (data.crewPrepared) return true;
        BlockPos pos = ship.requireAnchor(KrakenQuest.SPAWNER);
        BlockEntity spawner = level.getBlockEntity(pos);
        if (!(spawner instanceof KrakenSpawnerAccess access) || level.getGameTime() < data.nextCrewAttempt
            || level.players().stream().noneMatch(p -> needsFight(p) && near(p, pos, 32)))
            return false;
        data.nextCrewAttempt = level.getGameTime() + 20L;
        // crewSpawned never decreases and counts both listed and dead crew; five listed plus three
        // dead raises it to at least 8.
        data.crewSpawned = Math.max(data.crewSpawned, access.megabossesrise$pirates().size() + data.deadCrew.size());
        // Existing crew and player positions are passed to placement so new slots avoid them.
        ArrayList<Vec3> occupied = new ArrayList<>();
        for (UUID uuid : access.megabossesrise$pirates())
            if (level.getEntity(uuid) instanceof Mob mob) {
                mob.setPersistenceRequired();
                mob.getPersistentData().putBoolean(CREW, true);
                occupied.add(mob.position());
            }
        level.players().forEach(player -> occupied.add(player.position()));
        // Asks for only the missing members; with 8 spawned it requests 12 slots, and with 20 or
        // more it requests none.
        List<BlockPos> slots = KrakenCrewPlacement.positions(level::getBlockState,
            ship.structureBounds().orElseThrow().toBoundingBox(), pos, occupied,
            Math.max(0, 20 - data.crewSpawned));
        KrakenSpawnerBlockEntity.PiratePoint<?>[] nativeCrew = KrakenSpawnerBlockEntity.PIRATE_POINTS;
        for (BlockPos slot : slots) {
            // The native pirate type is picked by spawn index, so the crew mix follows the order
            // of summoning.
            KrakenSpawnerBlockEntity.PiratePoint<?> prototype = nativeCrew[
                KrakenCrewPlacement.nativeTypeIndex(data.crewSpawned)];
            // A one-point copy with a zero offset makes the summon land exactly on the chosen
            // slot.
            KrakenSpawnerBlockEntity.PiratePoint<?> point = new KrakenSpawnerBlockEntity.PiratePoint<>(prototype.type(),
                new Vec3[]{Vec3.ZERO});
            UUID uuid = point.trySummon(level, Vec3.atBottomCenterOf(slot), Direction.NORTH);
            // The first failed summon ends the batch; the remaining slots are retried on a later
            // attempt.
            if (uuid == null) break;
            access.megabossesrise$pirates().add(uuid);
            data.crewSpawned++;
            if (level.getEntity(uuid) instanceof Mob mob) {
                mob.setPersistenceRequired();
                mob.getPersistentData().putBoolean(CREW, true);
            }
        }
        // Prepared only at twenty summoned, and only then is the spawner's own spawned-pirates
        // flag set.
        data.crewPrepared = data.crewSpawned >= 20;
        if (data.crewPrepared) access.megabossesrise$setSpawnedPirates(true);
        spawner.setChanged();
        data.setDirty();
        return data.crewPrepared;
    }

    /**
     * Entities that are not krakens, or are not on the server, pass. A kraken of the owned ship
     * waits until its hull is loaded.
     */
    public static boolean mayInitializeHull(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level) || !(entity instanceof KrakenEncounter kraken)) return true;
        AuthoredLocationRecord ship = ownedShip(level, kraken.getShipPosition());
        return ship == null || hullLoaded(level, ship);
    }

    /**
     * Re-applies persistence and the crew flag to every listed pirate that is currently loaded,
     * for the owned ship only.
     */
    public static void trackCrew(ServerLevel level, BlockEntity spawner) {
        if (ownedShip(level, spawner.getBlockPos()) == null) return;
        if (spawner instanceof KrakenSpawnerAccess access) {
            for (UUID uuid : access.megabossesrise$pirates())
                if (level.getEntity(uuid) instanceof Mob mob) {
                    mob.setPersistenceRequired();
                    mob.getPersistentData().putBoolean(CREW, true);
                }
            spawner.setChanged();
        }
    }

    /**
     * The death is recorded in world data first, so it counts even when the spawner cannot be
     * reached now.
     */
    static void crewDied(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity().level() instanceof ServerLevel level)
            || !event.getEntity().getPersistentData().getBoolean(CREW)) return;
        KrakenWorldData data = KrakenWorldData.get(level);
        data.deadCrew.add(event.getEntity().getUUID());
        data.setDirty();
        AuthoredLocationRecord ship = KrakenQuest.site(level.getServer(), KrakenQuest.SHIP);
        if (ship == null) return;
        BlockPos pos = ship.requireAnchor(KrakenQuest.SPAWNER);
        // Touches the spawner only when its chunk is already loaded; otherwise the stale entry is
        // pruned later in mayTickSpawner.
        if (!level.hasChunkAt(pos)) return;
        BlockEntity block = level.getBlockEntity(pos);
        if (block instanceof KrakenSpawnerAccess access && access.megabossesrise$pirates().remove(event.getEntity().getUUID()))
            block.setChanged();
    }

    /** Native pirate AI may overshoot the hull on the open sea; recover it on authored deck space only. */
    static void recoverCrew(EntityTickEvent.Post event) {
        // Only living, flagged crew in the ship's dimension are checked.
        if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)
            || !mob.isAlive() || !mob.getPersistentData().getBoolean(CREW)) return;
        AuthoredLocationRecord ship = KrakenQuest.site(level.getServer(), KrakenQuest.SHIP);
        if (ship == null || !ship.dimension().equals(level.dimension().location())) return;
        BlockPos center = ship.requireAnchor(KrakenQuest.SPAWNER);
        BoundingBox bounds = ship.structureBounds().orElseThrow().toBoundingBox();
        // Overboard means below max(63, spawner Y − 4), or outside the bounds horizontally; the +1
        // covers the full width of the max block. A spawner at Y 70 gives a floor of 66, and one
        // at Y 60 gives 63.
        boolean overboard = mob.getY() < Math.max(63, center.getY() - 4)
            || mob.getX() < bounds.minX() || mob.getX() > bounds.maxX() + 1
            || mob.getZ() < bounds.minZ() || mob.getZ() > bounds.maxZ() + 1;
        CompoundTag tag = mob.getPersistentData();
        if (!overboard) {
            tag.remove(OVERBOARD_TICKS);
            return;
        }
        // The stored count stops at 100, but the local value keeps going past it, so once 100
        // ticks are reached recovery is tried on every 20th tick of the mob.
        int ticks = tag.getInt(OVERBOARD_TICKS) + 1;
        tag.putInt(OVERBOARD_TICKS, Math.min(ticks, 100));
        if (ticks < 100 || mob.tickCount % 20 != 0 || !hullLoaded(level, ship)) return;
        // Only mobs still listed by the spawner are recovered, and only while the hull is loaded.
        if (!(level.getBlockEntity(center) instanceof KrakenSpawnerAccess access)
            || !access.megabossesrise$pirates().contains(mob.getUUID())) return;
        ArrayList<Vec3> occupied = new ArrayList<>();
        for (UUID id : access.megabossesrise$pirates())
            if (level.getEntity(id) instanceof LivingEntity other && other != mob && other.isAlive())
                occupied.add(other.position());
        level.players().forEach(player -> occupied.add(player.position()));
        // One free deck slot is requested; if none exists the mob stays put and is retried 20
        // ticks later.
        List<BlockPos> slots = KrakenCrewPlacement.positions(level::getBlockState, bounds, center, occupied, 1);
        if (slots.isEmpty()) return;
        Vec3 feet = Vec3.atBottomCenterOf(slots.getFirst());
        Vec3 previous = mob.position();
        float health = mob.getHealth();
        // The mob is dismounted, its path cleared, then moved, and its velocity and fall distance
        // are zeroed so the landing does not carry the old motion or fall.
        mob.stopRiding();
        mob.getNavigation().stop();
        mob.teleportTo(feet.x, feet.y, feet.z);
        mob.setDeltaMovement(Vec3.ZERO);
        mob.fallDistance = 0F;
        tag.remove(OVERBOARD_TICKS);
        // Health before and after is logged so any damage taken during the move shows up.
        LogUtils.getLogger().info("KRAKEN_CREW_RECOVER uuid={} from={} to={} healthBefore={} healthAfter={}",
            mob.getUUID(), previous, feet, health, mob.getHealth());
    }

    /** Returns the surviving crew once at most three remain before the battle starts, or an empty list otherwise. */
    static List<Entity> remainingCrew(ServerLevel level, AuthoredLocationRecord ship) {
        KrakenWorldData data = KrakenWorldData.get(level);
        // Requires a prepared crew and no battle; 20 minus dead must be at most 3, so 17 dead
        // returns the survivors and 16 dead returns nothing.
        if (!data.crewPrepared || data.battleStarted || 20 - data.deadCrew.size() > 3) return List.of();
        BlockPos pos = ship.requireAnchor(KrakenQuest.SPAWNER);
        if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof KrakenSpawnerAccess access)) return List.of();
        // Survivors are listed UUIDs not recorded dead whose entities are loaded, alive and not
        // removed.
        return access.megabossesrise$pirates().stream().filter(id -> !data.deadCrew.contains(id)).map(level::getEntity)
            .filter(e -> e != null && e.isAlive() && !e.isRemoved()).toList();
    }

    /** Claims the kraken of the owned ship as the tracked boss and cancels any competing one. */
    static void joined(EntityJoinLevelEvent event) {
        // Only krakens whose ship position matches the owned spawner are handled.
        if (!(event.getLevel() instanceof ServerLevel level)
            || !(event.getEntity() instanceof LivingEntity entity) || !(entity instanceof KrakenEncounter kraken)
            || ownedShip(level, kraken.getShipPosition()) == null) return;
        KrakenWorldData data = KrakenWorldData.get(level);
        // Cancels the join after a defeat, or when a different tracked boss is still loaded; the
        // && binds first, so a defeat alone cancels.
        if (data.defeated || data.boss != null && !data.boss.equals(entity.getUUID()) && level.getEntity(data.boss) != null) {
            event.setCanceled(true);
            return;
        }
        // The test flag is recomputed only for a new boss UUID. It is true only when there are
        // fighters within 64 blocks and all of them are in test mode.
        if (!entity.getUUID().equals(data.boss)) {
            List<ServerPlayer> participants = level.players().stream()
                .filter(p -> needsFight(p) && near(p, kraken.getShipPosition(), 64)).toList();
            data.testEncounter = !participants.isEmpty() && participants.stream().allMatch(KrakenQuest::test);
        }
        // Claiming the boss also starts the battle and resets the missing-seconds counter.
        data.boss = entity.getUUID();
        data.bossPosition = entity.blockPosition();
        data.battleStarted = true;
        data.missingSeconds = 0;
        data.setDirty();
    }

    /** Records the victory on the final phase death and advances the quests of nearby participants. */
    public static void finished(LivingEntity entity) {
        // Acts only on a dying kraken whose phase is 3.
        if (!(entity.level() instanceof ServerLevel level) || !(entity instanceof KrakenEncounter kraken)
            || !entity.isDeadOrDying() || kraken.getBossPhase() != 3) return;
        // Confirmation runs before the ownership check, so every final-phase kraken death passes
        // through it.
        BossVictoryBridge.confirm(entity);
        if (ownedShip(level, kraken.getShipPosition()) == null) return;
        KrakenWorldData data = KrakenWorldData.get(level);
        if (!entity.getUUID().equals(data.boss)) return;
        List<ServerPlayer> participants = level.players().stream()
            .filter(p -> needsFight(p) && near(p, kraken.getShipPosition(), 128)).toList();
        // When finish returns false, no quests advance. The last argument is true when any
        // participant is not in test mode.
        if (!data.finish(entity.getUUID(), true,
                participants.stream().anyMatch(p -> !KrakenQuest.test(p)))) return;
        for (ServerPlayer player : participants) {
            updateCrewProgress(player, data);
            QuestService.onExternalTrigger(player, KrakenQuest.FIGHT);
        }
        LogUtils.getLogger().info("KRAKEN_VICTORY nativeFinalDeath=true participants={} persistentVictory={}",
            participants.size(), data.defeated);
    }

    /** Runs once per second: reconciles the boss, syncs quest progress and restores the journal lectern. */
    static void tick(ServerTickEvent.Post event) {
        // Work runs on every 20th server tick, that is once per second.
        MinecraftServer server = event.getServer();
        if (server.getTickCount() % 20 != 0) return;
        // All state is read against the overworld.
        ServerLevel level = server.overworld();
        AuthoredLocationRecord ship = KrakenQuest.site(server, KrakenQuest.SHIP);
        AuthoredLocationRecord pier = KrakenQuest.site(server, KrakenQuest.PIER);
        if (ship == null || pier == null) return;
        if (pier.lifecycle() == LocationLifecycle.COMMITTED)
            NpcService.ensureRole(level, KrakenQuest.SAILOR, pier.requireAnchor(KrakenQuest.SAILOR_HOME), 180F);
        KrakenWorldData data = KrakenWorldData.get(level);
        BlockPos center = ship.requireAnchor(KrakenQuest.SPAWNER);
        reconcile(level, ship, data);
        ExpeditionBossRewards.kraken(level, data.defeated);
        // Progress is compared with the stored snapshot, and fight-step players are resynced only
        // when it changes.
        KrakenBattleProgress battleProgress = KrakenBattleProgress.current(level, data);
        if (!battleProgress.equals(data.battleProgress)) {
            data.battleProgress = battleProgress;
            data.setDirty();
            for (ServerPlayer member : server.getPlayerList().getPlayers())
                if (KrakenQuest.active(member, KrakenQuest.FIGHT)) QuestService.syncAll(member, "");
        }

        for (ServerPlayer player : level.players()) {
            if (!near(player, center, 128)) continue;
            // Any nearby fighter outside test mode clears the test flag, and it stays cleared.
            if (data.testEncounter && needsFight(player) && !KrakenQuest.test(player)) {
                data.testEncounter = false;
                data.setDirty();
            }
            // The sail step fires for a player inside the committed ship bounds and above Y 63.
            if (ship.lifecycle() == LocationLifecycle.COMMITTED && ship.structureBounds().orElseThrow().toBoundingBox()
                    .isInside(player.blockPosition()) && player.getY() > 63
                    && KrakenQuest.active(player, KrakenQuest.SAIL))
                QuestService.onExternalTrigger(player, KrakenQuest.SAIL);
            updateCrewProgress(player, data);
            if (data.defeated && KrakenQuest.active(player, KrakenQuest.FIGHT))
                QuestService.onExternalTrigger(player, KrakenQuest.FIGHT);
        }
        // The journal is due after a defeat, or when a test player who completed the fight step is
        // within 128 blocks.
        boolean journalReady = data.defeated
            || level.players().stream().anyMatch(p -> KrakenQuest.test(p)
            && QuestService.isCompleted(p, KrakenQuest.FIGHT) && near(p, center, 128));
        // No lectern is placed while a boss is tracked or the hull is unloaded.
        if (!journalReady || data.boss != null || !hullLoaded(level, ship)) return;
        BlockPos pos = ship.requireAnchor(KrakenQuest.JOURNAL_ANCHOR);
        // Nothing is done if the lectern is already placed and still holds a book; a missing block
        // or an empty lectern is placed again.
        if (data.journalPlaced && level.getBlockEntity(pos) instanceof LecternBlockEntity present
                && !present.getBook().isEmpty()) return;
        level.setBlock(pos, Blocks.LECTERN.defaultBlockState().setValue(LecternBlock.HAS_BOOK, true), Block.UPDATE_ALL);
        // Placing the block must create a lectern block entity, or this throws.
        if (!(level.getBlockEntity(pos) instanceof LecternBlockEntity lectern))
            throw new IllegalStateException("Kraken journal lectern was not created");
        lectern.setBook(KrakenContent.journal());
        data.journalPlaced = true;
        data.setDirty();
    }

    /**
     * Writes the shared crew count into a player's crew-step progress. Once the battle starts it
     * fires the crew step instead of only syncing.
     */
    private static void updateCrewProgress(ServerPlayer player, KrakenWorldData data) {
        if (!KrakenQuest.active(player, KrakenQuest.CREW)) return;
        int current = data.crewProgress();
        boolean changed = current != QuestProgress.current(player, KrakenQuest.CREW);
        if (changed) QuestProgress.setCurrent(player, KrakenQuest.CREW, current);
        // Before the battle, a changed count resyncs every player on the crew step, not just this
        // one.
        if (data.battleStarted) QuestService.onExternalTrigger(player, KrakenQuest.CREW);
        else if (changed) for (ServerPlayer member : player.getServer().getPlayerList().getPlayers())
            if (KrakenQuest.active(member, KrakenQuest.CREW)) QuestService.syncAll(member, "");
    }

    /**
     * Keeps the tracked boss consistent, and re-places the spawner when a started battle has lost
     * both its boss and its spawner.
     */
    private static void reconcile(ServerLevel level, AuthoredLocationRecord ship, KrakenWorldData data) {
        if (data.defeated) return;
        if (data.boss != null) {
            Entity boss = level.getEntity(data.boss);
            if (boss != null) {
                data.missingSeconds = 0;
                // A boss found dying is routed through finished, so the victory is recorded even
                // when no death hook ran.
                if (boss instanceof LivingEntity living && living.isDeadOrDying()) {
                    // The boss is dying; make sure the victory is recorded.
                    finished(living);
                    return;
                }
                if (!boss.blockPosition().equals(data.bossPosition)) {
                    data.bossPosition = boss.blockPosition();
                    data.setDirty();
                }
                return;
            }
            // The argument tells whether the hull and the chunk at the last boss position have
            // entities loaded, so a missing boss there is a real absence. A false result stops
            // reconcile.
            if (!data.observeMissing(hullLoaded(level, ship)
                && level.areEntitiesLoaded(new ChunkPos(data.bossPosition).toLong()))) return;
        }

        BlockPos pos = ship.requireAnchor(KrakenQuest.SPAWNER);
        // The spawner is re-placed only when the battle has started, the spawner may tick and its
        // block entity is gone.
        if (!data.battleStarted || !hullLoaded(level, ship)
                || !mayTickSpawner(level, pos)
                || level.getBlockEntity(pos) instanceof KrakenSpawnerAccess) return;
        Block block = BuiltInRegistries.BLOCK.get(SPAWNER);
        // The facing comes from the horizontal offset from the spawner to the outward anchor; the
        // Y part is dropped.
        BlockPos outward = ship.requireAnchor(KrakenQuest.OUTWARD).subtract(pos);
        Direction facing = Direction.fromDelta(outward.getX(), 0, outward.getZ());
        level.setBlock(pos, block.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, facing),
            Block.UPDATE_ALL);
        BlockEntity spawner = level.getBlockEntity(pos);
        if (!(spawner instanceof KrakenSpawnerAccess)) throw new IllegalStateException("Missing native retry spawner");
        // Rewrites the new block entity's saved data so it starts with its spawned-pirates flag
        // set and an empty pirate list, then reloads it.
        CompoundTag saved = spawner.saveWithFullMetadata(level.registryAccess());
        saved.putBoolean("SpawnedPirates", true);
        saved.put("Pirates", new ListTag());
        spawner.loadWithComponents(saved, level.registryAccess());
        spawner.setChanged();
        // Clearing the placed flag makes the tick place the journal again after a later victory.
        data.journalPlaced = false;
        data.setDirty();
    }

    /** Copies the mod-owned journal into inventory before any native lectern inventory can intervene. */
    static void journal(PlayerInteractEvent.RightClickBlock event) {
        // Handles right-clicks on the journal anchor in the overworld, and only after the journal
        // has been placed.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        AuthoredLocationRecord ship = KrakenQuest.site(player.getServer(), KrakenQuest.SHIP);
        if (ship == null || !event.getPos().equals(ship.requireAnchor(KrakenQuest.JOURNAL_ANCHOR))
                || player.serverLevel().dimension() != Level.OVERWORLD
                || !KrakenWorldData.get(player.serverLevel()).journalPlaced) return;

        // Only players on the journal or return step can take the book.
        if (!KrakenQuest.active(player, KrakenQuest.JOURNAL)
                && !KrakenQuest.active(player, KrakenQuest.RETURN)) return;

        // A journal is given only if the player has none, so repeated clicks do not stack copies.
        if (!KrakenContent.hasJournal(player)) KrakenContent.give(player, KrakenContent.journal());
        if (KrakenQuest.active(player, KrakenQuest.JOURNAL))
            QuestService.onExternalTrigger(player, KrakenQuest.JOURNAL);
        // The taken book is no longer a waypoint.
        QuestBlockTargetService.clear(player, KrakenQuest.JOURNAL);
        // Both the journal and return waypoints are cleared for this player.
        QuestBlockTargetService.clear(player, KrakenQuest.RETURN);
        // Cancelling with SUCCESS ends handling of the click here.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    /** Adds the sailor dialogue to the Watch Commander and reveals the pier for fast travel. */
    static void narration(NpcNarrationEvent event) {
        // Acts only for the watch commander role.
        if (!event.roleId().equals(ResourceLocation.parse("megabic:watch_commander"))) return;
        ServerPlayer player = event.player();
        // The addendum shows for unlocked players who have not completed the intro, do not yet
        // have the sail quest, and only when a pier site exists.
        boolean kraken = KrakenQuest.unlocked(player)
            && !QuestService.isCompleted(player, KrakenQuest.INTRO)
            && !QuestProgress.hasQuest(player, KrakenQuest.SAIL)
            && KrakenQuest.site(player.getServer(), KrakenQuest.PIER) != null;
        if (!kraken) return;
        // The client is synced only when learn returns true.
        if (FastTravelWorldData.get(player.getServer().overworld()).learn(player.getUUID(),
                LocationKey.worldSingleton(KrakenQuest.PIER)))
            FastTravelService.sync(player, "");
        event.setAddendumKey("dialogue.megabossesrise.rada_sailor");
    }
}
