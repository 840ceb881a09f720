/*
 * Persists pending mine-interior restoration requests in the overworld's saved data and carries
 * each one out over server ticks. `request` checks that the mine is active and cleared and that
 * the interior holds no players or belongings, then records a fresh cycle UUID and each terminal's
 * current reward cycle. `tick` first sends players out of interiors whose renewal blocks entry, or
 * whose remembered generation changed since they logged out. It then retains and loads each
 * request's interior chunks, waits for entities and an empty interior, and rewrites cells in
 * position order. On completion it renews reserves, resident cycles and contract history, then
 * drops the request and releases the chunks.
 */
package com.elneren.megamining.mine;

import com.elneren.megamining.MegaMining;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

/** Restores a cleared mine interior at its existing coordinates, leaving the exterior untouched. */
public final class MineRenewalService extends SavedData {
    /**
     * The budget is reset for each request inside the tick loop, so two pending mines can together
     * place up to 8,192 blocks in one tick.
     */
    private static final int BLOCKS_PER_TICK = 4_096;

    /**
     * Keyed by mine definition, so each mine has at most one pending request.
     */
    private final Map<AuthoredMineDefinition, Renewal> requests = new EnumMap<>(AuthoredMineDefinition.class);

    /**
     * Player persistent-data key for a compound that maps mine path to the contract generation the
     * player last saw there.
     */
    private static final String VISITED_CYCLES = "megamining:visited_cycles";
    /**
     * Not saved; holds players who logged in since the last tick, and `tick` removes each one
     * after a single check.
     */
    private static final Set<UUID> LOGIN_CHECKS = new HashSet<>();

    /**
     * Always stored in the overworld's data storage, whatever level is passed, so every dimension
     * reads the same request map; an absent entry is created empty or read through `load`.
     */
    static MineRenewalService get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(MineRenewalService::new, MineRenewalService::load),
                "megamining_mine_renewals");
    }

    public static boolean pending(ServerLevel level, AuthoredMineDefinition mine) {
        return get(level).requests.containsKey(mine);
    }

    static UUID pendingCycle(ServerLevel level, AuthoredMineDefinition mine) {
        Renewal request = get(level).requests.get(mine);
        return request == null ? null : request.cycle;
    }

    /** Node snapshots from the store that tracks this mine. */
    static List<MineWorldData.NodeSnapshot> nodes(ServerLevel level, AuthoredMineDefinition mine) {
        // Legacy old-iron mines keep nodes in `MineWorldData` for the level; other mines are
        // looked up per mine in `MineCatalogData`.
        return mine.legacyOldIron()
                ? MineWorldData.get(level).nodeSnapshots()
                : MineCatalogData.get(level).nodeSnapshots(mine);
    }

    /**
     * Null when the server has no level for the mine's interior dimension.
     */
    static ServerLevel level(MinecraftServer server, AuthoredMineDefinition mine) {
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, mine.interiorDimension()));
    }

    public static boolean canRequest(ServerLevel overworld, AuthoredMineDefinition mine) {
        return !pending(overworld, mine)
                && MineProgressionService.isMineActive(overworld, mine)
                && MineProgressionService.progress(overworld, mine).cleared();
    }

    public static boolean request(ServerPlayer player, AuthoredMineDefinition mine) {
        ServerLevel overworld = player.getServer().overworld();
        ServerLevel level = level(player.getServer(), mine);
        // A missing level or a non-requestable mine fails silently; only the occupancy and
        // belongings checks below send the player a reason.
        if (level == null || !canRequest(overworld, mine)) return false;
        MineChunkWorldgen.Plan plan = MinePortalService.plan(player.getServer(), mine);
        if (plan == null) return false;
        if (!level.players().isEmpty()) return rejected(player, "renewal_occupied");
        // Loads the interior chunks before the belongings scan so that the scan runs over loaded
        // chunks.
        loadChunks(level, plan);
        if (hasBelongings(level, plan)) return rejected(player, "renewal_belongings");
        MineProgressionService.Progress progress = MineProgressionService.progress(overworld, mine);
        // Pushes the current cleared progress to every online player before the request is stored.
        for (ServerPlayer participant : player.getServer().getPlayerList().getPlayers()) {
            MineProgressionService.synchronizePlayerProgress(participant, mine, progress);
        }

        // Captures each terminal's current reward cycle, keyed by resident key; a repeated key
        // keeps the later value.
        Map<String, UUID> previous = new LinkedHashMap<>();
        for (AuthoredMineDefinition.TerminalSpec terminal : mine.terminals()) {
            String key = terminal.residentKey(mine);
            previous.put(key, MineResidentData.get(overworld).rewardCycle(key));
        }
        MineRenewalService data = get(overworld);
        data.requests.put(mine, new Renewal(UUID.randomUUID(), previous));
        data.setDirty();
        MegaMining.LOGGER.info("Requested mine interior restoration {} at existing coordinates", mine.id());
        return true;
    }

    /**
     * Shows `message.megamining.<reason>` and always returns false, so callers can return its
     * result directly.
     */
    private static boolean rejected(ServerPlayer player, String reason) {
        player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                "message.megamining." + reason), false);
        return false;
    }

    public static boolean blocksEntry(ServerLevel level, AuthoredMineDefinition mine) {
        Renewal request = get(level).requests.get(mine);
        // A new request (cursor 0, not waiting) blocks entry at once. Entry is allowed again only
        // while the first-pass check has found belongings or players. Once any cell is placed
        // (cursor above 0), entry stays blocked until the request is removed.
        return request != null && (request.cursor != 0 || !request.waiting);
    }

    public static boolean protects(ServerLevel level, BlockPos position) {
        for (AuthoredMineDefinition mine : get(level).requests.keySet()) {
            if (!mine.interiorDimension().equals(level.dimension().location())
                    || !blocksEntry(level, mine)) continue;
            MineChunkWorldgen.Plan plan = MinePortalService.plan(level.getServer(), mine);
            // Cache positions are part of the interior chunks, so they are protected as well,
            // although restoration does not rewrite them.
            if (plan != null && plan.interiorChunks().getOrDefault(new ChunkPos(position).toLong(), Map.of()).containsKey(position)) return true;
        }
        return false;
    }

    static List<OldIronMineLayout.Placement> restorationCells(MineChunkWorldgen.Plan plan) {
        // Reward cache positions are left out, so those blocks are never overwritten. Sorting by
        // packed position gives the same cell order each time the list is built.
        Set<BlockPos> caches = plan.caches().stream().map(MineRewardCachePlan::position).collect(java.util.stream.Collectors.toSet());
        return plan.interiorChunks().values().stream()
                .flatMap(chunk -> chunk.entrySet().stream())
                .filter(cell -> !caches.contains(cell.getKey()))
                .map(cell -> new OldIronMineLayout.Placement(cell.getKey(), cell.getValue()))
                .sorted(Comparator.comparingLong(cell -> cell.position().asLong()))
                .toList();
    }

    private static void loadChunks(ServerLevel level, MineChunkWorldgen.Plan plan) {
        for (long key : plan.interiorChunks().keySet()) {
            ChunkPos chunk = new ChunkPos(key);
            // `getChunk` loads the chunk synchronously if needed.
            level.getChunk(chunk.x, chunk.z);
        }
    }

    private static AABB bounds(MineChunkWorldgen.Plan plan) {
        var box = AuthoredCaveLayout.bounds(plan.interiorChunks().values().stream()
                .flatMap(chunk -> chunk.entrySet().stream())
                .map(cell -> new OldIronMineLayout.Placement(cell.getKey(), cell.getValue())).toList());
        // Adds one to each maximum so the box covers the whole last block; a single cell at x=10
        // gives an AABB from 10 to 11.
        return new AABB(box.minX(), box.minY(), box.minZ(), box.maxX() + 1, box.maxY() + 1, box.maxZ() + 1);
    }

    private static boolean hasBelongings(ServerLevel level, MineChunkWorldgen.Plan plan) {
        return !level.getEntities((net.minecraft.world.entity.Entity) null, bounds(plan), entity ->
                entity instanceof net.minecraft.world.entity.item.ItemEntity
                        || entity instanceof net.minecraft.world.entity.LivingEntity
                        && !(entity instanceof ServerPlayer)
                        && com.elneren.megacore.combat.WildHostileCombatPolicy.allied(entity)).isEmpty();
    }

    public static void login(ServerPlayer player) {
        // Queues a one-time generation check for this player on the next tick.
        LOGIN_CHECKS.add(player.getUUID());
    }

    public static void arrived(ServerPlayer player) {
        for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
            // Only the first mine whose interior dimension matches the player's dimension is
            // handled.
            if (mine.interiorDimension().equals(player.level().dimension().location())) {
                if (blocksEntry(player.serverLevel(), mine)) returnOutside(player, mine);
                else rememberCycle(player, mine);
                return;
            }
        }
    }

    private static void rememberCycle(ServerPlayer player, AuthoredMineDefinition mine) {
        // `getCompound` returns a new empty tag when the key is missing, so the tag is written
        // back after the update.
        CompoundTag cycles = player.getPersistentData().getCompound(VISITED_CYCLES);
        cycles.putInt(mine.path(), MineContractHistory.get(player.serverLevel()).generation(mine));
        player.getPersistentData().put(VISITED_CYCLES, cycles);
    }

    private static void returnOutside(ServerPlayer player, AuthoredMineDefinition mine) {
        MineChunkWorldgen.Plan plan = MinePortalService.plan(player.getServer(), mine);
        ServerLevel outside = player.getServer().getLevel(
                ResourceKey.create(Registries.DIMENSION, mine.dimension()));
        if (plan == null || outside == null) return;
        // Arrival is derived from the plan's surface position and facing; the 0.5 offsets centre
        // the player on the block.
        var arrival = MinePortalLayout.arrival(plan.surface(), plan.facing(), false);
        player.teleportTo(outside, arrival.getX() + 0.5D, arrival.getY(), arrival.getZ() + 0.5D,
                player.getYRot(), player.getXRot());
        // Clears accumulated fall distance so the teleport does not cause fall damage.
        player.fallDistance = 0.0F;
        // Records the current generation so the next login check does not send the player out
        // again.
        rememberCycle(player, mine);
        player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                "message.megamining.renewal_returned"), false);
    }

    public static void tick(MinecraftServer server) {
        // Works on a snapshot of the player list, and `remove` returns true only on the first tick
        // after a login.
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            boolean login = LOGIN_CHECKS.remove(player.getUUID());
            for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
                if (!mine.interiorDimension().equals(player.level().dimension().location())) continue;
                boolean blocked = blocksEntry(player.serverLevel(), mine)
                        || (login && player.getPersistentData().getCompound(VISITED_CYCLES).getInt(mine.path())
                        != MineContractHistory.get(player.serverLevel()).generation(mine));
                if (blocked) returnOutside(player, mine);
                else rememberCycle(player, mine);
                break;
            }
        }

        MineRenewalService data = get(server.overworld());
        // Iterates a copy because completed requests are removed from the map inside this loop.
        for (AuthoredMineDefinition mine : List.copyOf(data.requests.keySet())) {
            ServerLevel level = level(server, mine);
            if (level == null) continue;
            MineChunkWorldgen.Plan plan = MinePortalService.plan(server, mine);
            if (plan == null) continue;
            Renewal request = data.requests.get(mine);
            // `cells` is null on a request's first tick, including the first tick after a reload.
            // Preparation happens once: retain every interior chunk, load them, build the cell
            // list.
            if (request.cells == null) {
                // Keep the interior chunks loaded until the restoration completes.
                server.overworld().getDataStorage().save();
                request.retention = com.elneren.megacore.quest.api.AuthoredLocationChunkService
                        .beginRetention(plan.interiorChunks().size());
                for (long key : plan.interiorChunks().keySet()) {
                    com.elneren.megacore.quest.api.AuthoredLocationChunkService.retain(
                            level, request.retention, new ChunkPos(key));
                }
                loadChunks(level, plan);
                request.cells = restorationCells(plan);
            }
            // Waits until entities are loaded in every interior chunk, so the belongings scan sees
            // all of them.
            if (plan.interiorChunks().keySet().stream().anyMatch(chunk -> !level.areEntitiesLoaded(chunk))) continue;
            // These checks run only before the first cell is placed.
            if (request.cursor == 0) {
                boolean waiting = hasBelongings(level, plan) || !level.players().isEmpty();
                // The notice goes to all online players only when the state changes into waiting,
                // not on every tick spent waiting.
                if (waiting && !request.waiting) {
                    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                        rejected(player, "renewal_belongings");
                    }
                }
                request.waiting = waiting;
                if (waiting) continue;
                // With the interior clear, every mob inside the bounds is discarded before
                // rewriting starts.
                for (var mob : level.getEntities((net.minecraft.world.entity.Entity) null, bounds(plan),
                        entity -> entity instanceof net.minecraft.world.entity.Mob)) mob.discard();
            }
            // Players arriving mid-restoration pause placement without resetting the cursor.
            if (!level.players().isEmpty()) continue;
            int budget = BLOCKS_PER_TICK;
            // `budget-- > 0` allows exactly `BLOCKS_PER_TICK` placements; the cursor carries
            // progress over to the next tick.
            while (request.cursor < request.cells.size() && budget-- > 0) {
                OldIronMineLayout.Placement cell = request.cells.get(request.cursor);
                // Empties any container at the cell before its block is replaced.
                net.minecraft.world.Clearable.tryClear(level.getBlockEntity(cell.position()));
                // Flags 50: update clients, skip neighbour shape updates and item drops.
                level.setBlock(cell.position(), cell.state(), 50);
                request.cursor++;
            }
            if (request.cursor < request.cells.size()) continue;
            // Chunks are flushed before completion is recorded. The request is removed only after
            // that state is saved, and retention is released last.
            level.getChunkSource().save(true);
            if (mine.legacyOldIron()) MineWorldData.get(level).renewReserve();
            else MineCatalogData.get(level).renewReserve(mine);
            for (AuthoredMineDefinition.TerminalSpec terminal : mine.terminals()) {
                String key = terminal.residentKey(mine);
                // Each terminal's new cycle is derived from the request cycle and its resident
                // key.
                MineResidentData.get(level).renew(key, request.terminalCycle(key));
            }
            MineContractHistory.get(level).renewed(mine, request.cycle);
            server.overworld().getDataStorage().save();
            data.requests.remove(mine);
            data.setDirty();
            server.overworld().getDataStorage().save();
            com.elneren.megacore.quest.api.AuthoredLocationChunkService.releaseRetention(
                    level, request.retention);
            MegaMining.LOGGER.info("Completed mine interior restoration {}: {} authored cells; exterior and Lootr preserved",
                    mine.id(), request.cells.size());
        }
    }

    /**
     * Only `cycle` and `previous` are restored. `cursor` starts at 0, `waiting` at false and
     * `cells` at null, so an interrupted restoration starts again from the first cell. Paths under
     * `pending` that match no mine definition are ignored.
     */
    static MineRenewalService load(CompoundTag root, HolderLookup.Provider lookup) {
        MineRenewalService data = new MineRenewalService();
        CompoundTag pending = root.getCompound("pending");
        for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
            if (!pending.contains(mine.path())) continue;
            CompoundTag tag = pending.getCompound(mine.path());
            CompoundTag cycles = tag.getCompound("previous");
            Map<String, UUID> previous = new LinkedHashMap<>();
            for (String key : cycles.getAllKeys()) previous.put(key, cycles.getUUID(key));
            data.requests.put(mine, new Renewal(tag.getUUID("cycle"), previous));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag root, HolderLookup.Provider lookup) {
        CompoundTag pending = new CompoundTag();
        // Writes one tag per mine path with its cycle and the map of previous terminal cycles.
        requests.forEach((mine, request) -> {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("cycle", request.cycle);
            CompoundTag cycles = new CompoundTag();
            request.previous.forEach(cycles::putUUID);
            tag.put("previous", cycles);
            pending.put(mine.path(), tag);
        });
        root.put("pending", pending);
        return root;
    }

    private static final class Renewal {
        /**
         * Random per request; passed to the contract history on completion.
         */
        final UUID cycle;
        final Map<String, UUID> previous;
        /**
         * Index in `cells` of the next cell to place.
         */
        int cursor;
        /**
         * Chunk-retention handle, set on the first tick and released on completion.
         */
        com.elneren.megacore.quest.api.AuthoredLocationChunkService.RetentionHandle retention;
        /**
         * True while the first-pass check finds belongings or players.
         */
        boolean waiting;
        List<OldIronMineLayout.Placement> cells;

        Renewal(UUID cycle, Map<String, UUID> previous) {
            this.cycle = cycle;
            this.previous = previous;
        }

        UUID terminalCycle(String terminal) {
            // A name-based UUID built from cycle and terminal key, so the same request and
            // terminal give the same value, even after a reload.
            return UUID.nameUUIDFromBytes((cycle + "/" + terminal)
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }
}
