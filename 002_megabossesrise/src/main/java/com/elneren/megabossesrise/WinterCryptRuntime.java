/*
 * Populates a winter crypt on the white island once per saved world. It reads template-local cache
 * and guard points from a bundled JSON list, and every 20 server ticks it sets loot tables on
 * empty containers and spawns guard mobs near players. Progress lives in a SavedData set of
 * finished point indices, which keeps each point from being handled twice, so the order of the
 * JSON list must stay stable across saves. A point is marked finished only once its work succeeds
 * or is already satisfied. Blocked points are retried on later passes.
 */
package com.elneren.megabossesrise;

import com.google.gson.JsonParser;
import com.elneren.megacore.loot.LootrContainerConversionService;
import com.elneren.megastart.api.OffshoreIsland;
import com.elneren.megastart.api.OffshoreIslandRegistry;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

final class WinterCryptRuntime {
    /**
     * Lazily filled cache of the parsed points. It stays null until a load succeeds, so a failed
     * load is tried again on the next call.
     */
    private static List<Point> points;
    record Point(String kind, BlockPos local) {}

    static List<Point> points() {
        if (points != null) return points;
        try (var in = MegaBossesRise.class.getResourceAsStream("/data/megabossesrise/islands/white_island_v3/expedition.json");
             var reader = new InputStreamReader(Objects.requireNonNull(in), StandardCharsets.UTF_8)) {
            var result = new ArrayList<Point>();
            for (var raw : JsonParser.parseReader(reader).getAsJsonArray()) {
                var entry = raw.getAsJsonObject();
                var pos = entry.getAsJsonArray("pos");
                var kind = entry.get("kind").getAsString();
                // Each entry needs a kind and a three-element pos array. Any other kind aborts the
                // whole load, so a partial list is never cached.
                if (!Set.of("cache", "guard").contains(kind)) throw new IllegalStateException("Unknown crypt point");
                result.add(new Point(kind, new BlockPos(pos.get(0).getAsInt(), pos.get(1).getAsInt(), pos.get(2).getAsInt())));
            }
            points = List.copyOf(result);
            return points;
        } catch (IOException failure) { throw new IllegalStateException("Cannot load crypt content", failure); }
    }

    static void tick(ServerTickEvent.Post event) {
        // Runs once per second (every 20 ticks) and checks only the overworld.
        if (event.getServer().getTickCount() % 20 != 0) return;
        ServerLevel level = event.getServer().overworld();
        OffshoreIsland island = OffshoreIslandRegistry.find(level, YetiQuest.ISLAND).orElse(null);
        // Both template versions share the point list read from the v3 resource. Any other
        // template, or no saved island, skips the pass.
        if (island == null || !Set.of(MegaBossesRise.id("white_island_v3"), MegaBossesRise.id("white_island_v4")).contains(island.templateId())) return;
        // Created empty on first use under a fixed key. Existing worlds depend on that key and on
        // the stored indices staying stable.
        var state = level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(State::new, State::load), "megabossesrise_winter_crypt");
        int work = 0;
        // At most four points are finished per pass. Points that are skipped or blocked do not use
        // up this budget.
        for (int i = 0; i < points().size() && work < 4; i++) {
            if (state.done.contains(i)) continue;
            var point = points().get(i);
            // Points are template-local; the island center lies at (208, 256) in template space.
            BlockPos p = point.local(); BlockPos pos = island.center().offset(p.getX() - 208, 0, p.getZ() - 256).atY(p.getY());
            // A point is handled only when its chunk and that chunk's entities are loaded and a
            // non-spectator player is within 32 blocks (1024 is 32 squared). Otherwise it waits
            // and is not marked.
            if (!level.hasChunkAt(pos) || !level.areEntitiesLoaded(new ChunkPos(pos).toLong()) || level.players().stream().noneMatch(player -> !player.isSpectator() && player.distanceToSqr(pos.getCenter()) < 1024)) continue;
            if (point.kind().equals("cache")) {
                // A cache is marked done even when the block is not a randomizable container or
                // already holds items, so a filled container is never re-rolled.
                if (level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity chest && chest.isEmpty()) {
                    // The loot seed XORs the world seed with the packed position, so each cache
                    // gets a fixed roll that differs from the others.
                    chest.setLootTable(ResourceKey.create(Registries.LOOT_TABLE, MegaBossesRise.id("chests/expedition_supplies")), level.getSeed() ^ pos.asLong());
                    chest.setChanged(); LootrContainerConversionService.convertLootContainerNow(level, pos);
                }
            } else {
                // Stops spawning while eight or more tagged guards are within 40 blocks of the
                // point. The point stays pending until guards die or leave.
                if (level.getEntitiesOfClass(Mob.class, new AABB(pos).inflate(40), guard -> guard.getPersistentData().getBoolean("megabossesrise:crypt_guard")).size() >= 8) continue;
                // A name-based UUID built from the world seed and the point index, so the same
                // guard is recognised across restarts.
                var uuid = UUID.nameUUIDFromBytes(("winter_crypt:" + level.getSeed() + ":" + i).getBytes(StandardCharsets.UTF_8));
                // An already present guard with this id counts as placed.
                if (level.getEntity(uuid) == null) {
                    // The block at the point and the block above it must both have no collision
                    // shape, or the spawn is put off.
                    if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty() || !level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()) continue;
                    var dread = ResourceLocation.parse("iceandfire:dread_thrall");
                    // Every third index (0, 3, 6...) uses the dread thrall type when that registry
                    // entry exists. All other indices, and every index when the entry is absent,
                    // use strays.
                    var type = i % 3 == 0 && BuiltInRegistries.ENTITY_TYPE.containsKey(dread) ? BuiltInRegistries.ENTITY_TYPE.get(dread) : EntityType.STRAY;
                    if (!(type.create(level) instanceof Mob mob)) throw new IllegalStateException("Crypt guard is not a mob");
                    mob.setUUID(uuid); mob.moveTo(pos.getX() + .5, pos.getY(), pos.getZ() + .5, 0, 0); mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), MobSpawnType.STRUCTURE, null); mob.setPersistenceRequired(); mob.getPersistentData().putBoolean("megabossesrise:crypt_guard", true);
                    // A rejected add leaves the point pending for a later pass.
                    if (!level.addFreshEntity(mob)) continue;
                }
            }
            state.done.add(i); state.setDirty(); work++;
        }
    }

    static final class State extends SavedData {
        final Set<Integer> done = new HashSet<>();
        /**
         * Rejects any version other than 1. A missing version reads as 0, so it fails too.
         */
        static State load(CompoundTag tag, HolderLookup.Provider lookup) { if (tag.getInt("version") != 1) throw new IllegalArgumentException("Unknown crypt population version"); var state = new State(); for (int i : tag.getIntArray("done")) state.done.add(i); return state; }
        /**
         * Indices are sorted before writing, so a given set always produces the same array.
         */
        @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) { tag.putInt("version", 1); tag.putIntArray("done", done.stream().sorted().mapToInt(Integer::intValue).toArray()); return tag; }
    }
}
