/*
 * Records a timed refill slot when a naturally spawned hostile or wildlife mob is killed in a
 * managed level, so its population slot stays taken until the delay runs out. The leave-level
 * listener filters the mob and picks a pool from its type and from whether it died inside a living
 * player's encounter area. It then stores the slot in this level's saved data, keyed by the mob's
 * UUID. active drops expired slots and returns the rest. save and load round-trip the slots
 * through NBT in insertion order.
 */
package com.elneren.megacore.world;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import com.elneren.megacore.world.SpawnEcology.Pool;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * A persisted per-level queue of refill delays, keyed by the UUID of the killed mob. A slot is
 * released by {@code active} once its delay has expired.
 */
public final class SpawnRefillDelays extends SavedData {

    public static final String NATURAL_MARKER = "megacore_natural_population";
    private static final String FILE_ID = "megacore_spawn_refill";

    /**
     * There is one instance per level: it is loaded from the level's data storage under FILE_ID,
     * or created empty the first time.
     */
    public static SpawnRefillDelays get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(SpawnRefillDelays::new, SpawnRefillDelays::load), FILE_ID);
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(SpawnRefillDelays::left);
    }

    /** Only natural and chunk-generation spawns, or untyped mobs carrying the natural marker, count as natural. */
    static boolean natural(Mob mob) {
        var reason = mob.getSpawnType();
        return reason == MobSpawnType.NATURAL
                || reason == MobSpawnType.CHUNK_GENERATION
                || reason == null && mob.getPersistentData().getBoolean(NATURAL_MARKER);
    }

    static boolean eligible(Mob mob) {
        // Only KILLED removals count, so discarded, despawned or unloaded mobs leave no delay.
        return mob.getRemovalReason() == Entity.RemovalReason.KILLED
                && natural(mob)
                && !mob.isPersistenceRequired()
                && !mob.requiresCustomPersistence()
                && mob.getClassification(true) != MobCategory.MISC
                && (SpawnEcology.hostile(mob.getType()) || SpawnEcology.wildlife(mob.getType()));
    }

    static void left(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !SpawnEcology.managed(level)
                || !(event.getEntity() instanceof Mob mob)
                || !eligible(mob)) {
            return;
        }
        var anchor = mob.blockPosition();
        var surfaceY = NearbySpawnSites.surfaceY(level, anchor);
        // A death position with no surface height holds no slot.
        if (surfaceY == null) {
            return;
        }
        var origin = anchor.immutable();
        var surface = EncounterArea.surface(origin.getY(), surfaceY);
        // Elite is checked first, then wildlife, then river residents; any other mob falls to
        // ORDINARY.
        var pool = SpawnEcology.elite(mob.getType()) ? Pool.ELITE
                : SpawnEcology.wildlife(mob.getType()) ? Pool.PEACEFUL
                : SpawnEcology.resident(mob) ? Pool.RIVER : Pool.ORDINARY;
        // Only land hostiles in the ordinary or elite pool can move to a nearby pool. The first
        // living non-spectator player whose encounter area contains the death layer decides the
        // move, and the loop stops there.
        if ((pool == Pool.ORDINARY || pool == Pool.ELITE) && NearbySpawnSites.landHostile(mob.getType())) {
            for (var player : level.players()) {
                var playerFloor = NearbySpawnSites.surfaceY(level, player.blockPosition());
                if (player.isAlive() && !player.isSpectator() && playerFloor != null
                        && new EncounterArea(player.blockPosition(),
                                EncounterArea.surface(player.getBlockY(), playerFloor))
                        .containsLayer(origin, surface, false)) {
                    pool = pool == Pool.ELITE ? Pool.NEARBY_ELITE : Pool.NEARBY;
                    break;
                }
            }
        }
        // Seconds become game ticks at 20 per second in long arithmetic, so the default 20 seconds
        // holds the slot until gameTime + 400.
        var seconds = pool == Pool.ELITE || pool == Pool.NEARBY_ELITE
                ? SpawnEcologyConfig.value(SpawnEcologyConfig.ELITE_REFILL_SECONDS)
                : SpawnEcologyConfig.value(SpawnEcologyConfig.REFILL_SECONDS);
        // A configured delay of 0 means no slot is held for that pool group.
        if (seconds <= 0) {
            return;
        }
        get(level).hold(new Slot(mob.getUUID(), origin, pool, surface,
                level.getGameTime() + seconds * 20L));
    }

    public record Slot(UUID entity, BlockPos pos, Pool pool, boolean surface, long until) {}

    private final LinkedHashMap<UUID, Slot> slots = new LinkedHashMap<>();

    /** Returns false when a slot for the same entity is already held. */
    boolean hold(Slot slot) {
        // The first slot for a UUID wins. A second report for the same entity is refused and does
        // not mark the data dirty.
        if (slots.putIfAbsent(slot.entity(), slot) != null) {
            return false;
        }
        setDirty();
        return true;
    }

    List<Slot> active(long gameTime) {
        // A slot whose until equals gameTime is already released. The data is marked dirty only
        // when something was removed.
        if (slots.values().removeIf(slot -> slot.until() <= gameTime)) {
            setDirty();
        }
        // Returns an unmodifiable snapshot, so callers can iterate it while later holds change the
        // map.
        return List.copyOf(slots.values());
    }

    public List<Slot> activeSlots(long gameTime) {
        return active(gameTime);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        var list = new ListTag();
        for (var slot : slots.values()) {
            var row = new CompoundTag();
            row.putUUID("entity", slot.entity());
            // The position is stored as a packed long and the pool by its enum name; load reverses
            // both.
            row.putLong("pos", slot.pos().asLong());
            row.putString("pool", slot.pool().name());
            row.putBoolean("surface", slot.surface());
            row.putLong("until", slot.until());
            list.add(row);
        }
        tag.put("slots", list);
        return tag;
    }

    static SpawnRefillDelays load(CompoundTag tag, HolderLookup.Provider lookup) {
        var result = new SpawnRefillDelays();
        // getList with TAG_COMPOUND yields only compound entries, so the cast below holds.
        for (var value : tag.getList("slots", Tag.TAG_COMPOUND)) {
            var row = (CompoundTag) value;
            if (!row.hasUUID("entity")) {
                continue;
            }
            try {
                // Pool.valueOf throws IllegalArgumentException for an unknown pool name, and the
                // catch drops that row instead of failing the whole load.
                result.slots.putIfAbsent(row.getUUID("entity"), new Slot(row.getUUID("entity"),
                        BlockPos.of(row.getLong("pos")), Pool.valueOf(row.getString("pool")),
                        row.getBoolean("surface"), row.getLong("until")));
            } catch (IllegalArgumentException ignored) {}
        }
        return result;
    }
}
