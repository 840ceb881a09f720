/*
 * Sorts naturally spawning mobs into pools (Elite, Nearby, ordinary, River, peaceful) and keeps a
 * per-level census that decides whether each pool still has room near each player. Other modules
 * register cave dimensions, one river adapter with its extra hostile species, and one Elite unlock
 * quest. compile() runs at server start and turns those species into immutable sets that the
 * static classifiers read. During spawning a Frame is built for a level, and mobs and held refill
 * slots are counted into its populations. Two thread-local scopes, the census frame and the
 * current pass with its pool, let static calls such as pool() and sourceAllowed() see the active
 * frame without it being passed in.
 */
package com.elneren.megacore.world;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.mixin.SpawnPlayersAccessor;
import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.quest.PartyQuestData;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LocalMobCapCalculator;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class SpawnEcology {
    /**
     * Pool order matters only to callers; pool() checks Elite first, then River, then Nearby, and
     * falls back to ordinary or peaceful.
     */
    public enum Pool { NEARBY_ELITE, ELITE, NEARBY, ORDINARY, RIVER, PEACEFUL }

    /** River species supplied by another module. */
    public interface RiverAdapter {
        /**
         * Ids merged into the extra hostile species by registerRiver; compile() also uses them to
         * work out which mob categories feed the River pool.
         */
        Set<ResourceLocation> types();
        /**
         * When true, pool() routes the type to RIVER before any Nearby or ordinary check.
         */
        boolean governs(EntityType<?> type, ServerLevel level, BlockPos pos);
        /**
         * Reached only through the static sample(), which calls the registered adapter without a
         * null check, so an adapter must be registered first.
         */
        @Nullable BlockPos sample(MobCategory source, ServerLevel level, LevelChunk chunk);
        /** Reports River population membership. */
        boolean resident(Mob mob);
    }

    /** Holds a level's ecology frame; the default refill-delay hook does nothing. */
    public interface State {
        /**
         * Returns the frame stored on the level, which may be null.
         */
        @Nullable Frame megacore$ecology();
        /**
         * Stores the level's frame.
         */
        void megacore$ecology(Frame frame);
        default void megacore$applyRefillDelays() {}
    }

    /**
     * Filled only inside the synchronized registerRiver and read by compile(); entries persist
     * across server restarts.
     */
    private static final Set<ResourceLocation> EXTRA_HOSTILES = new HashSet<>();
    private static final Set<ResourceLocation> CAVES = ConcurrentHashMap.newKeySet();
    /**
     * Replaced wholesale by compile() and by the server-stopped reset, so readers on other threads
     * see either the old or the new immutable set.
     */
    private static volatile Set<EntityType<?>> hostiles = Set.of();
    /**
     * MONSTER is always a source, even before compile() runs or after a reset.
     */
    private static volatile Set<MobCategory> hostileSources = Set.of(MobCategory.MONSTER);
    private static volatile Set<MobCategory> riverSources = Set.of();
    private static RiverAdapter river;
    private static ResourceLocation eliteUnlockQuest;
    /**
     * Per-thread scopes that DaytimeHostilePolicy.scope sets; census() and pass() return null
     * outside a scope.
     */
    private static final ThreadLocal<Frame> CENSUS = new ThreadLocal<>();
    private static final ThreadLocal<Pass> PASS = new ThreadLocal<>();

    public record Pass(Frame frame, Pool pool) {}

    private SpawnEcology() {}

    /** Cave dimensions registered by other modules; the Overworld is always managed. */
    public static void registerCave(ResourceLocation dimension) {
        // Null dimensions are rejected right away, not when a lookup happens later.
        CAVES.add(Objects.requireNonNull(dimension));
    }

    public static boolean cave(Level level) {
        return CAVES.contains(level.dimension().location());
    }

    public static boolean managed(Level level) {
        return level.dimension().equals(Level.OVERWORLD) || cave(level);
    }

    /** Binds the single quest whose completion enables natural Elites. */
    public static synchronized void registerEliteUnlockQuest(ResourceLocation quest) {
        // A second registration throws, so exactly one quest controls Elite progression.
        if (eliteUnlockQuest != null) throw new IllegalStateException("Elite progression already has an owner");
        eliteUnlockQuest = Objects.requireNonNull(quest);
    }

    /** Natural Elites open only after the party has completed the registered unlock quest. */
    public static boolean naturalElitesEnabled(ServerLevel level) {
        // A null level or no registered quest gives false; otherwise the party of the level must
        // have completed that quest.
        return level != null && eliteUnlockQuest != null
                && PartyQuestData.get(level).worldQuestCompleted(PartyContext.partyId(level), eliteUnlockQuest);
    }

    /** Registers the single river adapter and its extra hostile species. */
    public static synchronized void registerRiver(RiverAdapter adapter, Set<ResourceLocation> aquaticHostiles) {
        // A second adapter throws. Because EXTRA_HOSTILES is filled only here, compile() calls
        // river.types() only once an adapter exists.
        if (river != null) throw new IllegalStateException("River ecology already has an owner");
        river = adapter;
        EXTRA_HOSTILES.addAll(aquaticHostiles);
        // The adapter's own types also count as hostile, so they fall into the monster cap through
        // countedCategory.
        EXTRA_HOSTILES.addAll(adapter.types());
    }

    /** Compiles the hostile sets on server start and resets them on server stop. */
    public static void register() {
        SpawnRefillDelays.register();
        // compile() runs before the server loads levels, so unresolved species stop startup rather
        // than failing mid-spawn.
        NeoForge.EVENT_BUS.addListener((ServerAboutToStartEvent event) -> compile());
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            // Only the derived sets are reset. Registrations and EXTRA_HOSTILES stay, so the next
            // server start recompiles from the same inputs.
            hostiles = Set.of();
            hostileSources = Set.of(MobCategory.MONSTER);
            riverSources = Set.of();
        });
    }

    /** Fails fast on missing or non-spawning ecology species. */
    static void compile() {
        Set<EntityType<?>> resolved = new HashSet<>();
        // Starts from MONSTER so ordinary hostiles are always allowed; each extra species then
        // adds its own category.
        EnumSet<MobCategory> sources = EnumSet.of(MobCategory.MONSTER);
        EnumSet<MobCategory> riverCategories = EnumSet.noneOf(MobCategory.class);
        for (ResourceLocation id : EXTRA_HOSTILES) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id)
                    .orElseThrow(() -> new IllegalStateException("Missing ecology entity " + id));
            // MISC types never spawn naturally, so an extra species in that category is a
            // configuration error.
            if (type.getCategory() == MobCategory.MISC) throw new IllegalStateException("Non-spawning ecology entity " + id);
            resolved.add(type);
            sources.add(type.getCategory());
            // For example, a river type registered in the WATER_AMBIENT category adds
            // WATER_AMBIENT to the River sources, and sourceAllowed(RIVER, WATER_AMBIENT) becomes
            // true.
            if (river.types().contains(id)) riverCategories.add(type.getCategory());
        }
        hostiles = Set.copyOf(resolved);
        hostileSources = Set.copyOf(sources);
        riverSources = Set.copyOf(riverCategories);
        MegaCore.LOGGER.info("SPAWN_ECOLOGY active ordinary={}/{} river={}/{} peaceful=separate config=megacore-spawning.toml",
                SpawnEcologyConfig.ordinaryCap(true), SpawnEcologyConfig.ordinaryCap(false),
                SpawnEcologyConfig.riverCap(true), SpawnEcologyConfig.riverCap(false));
    }

    public static boolean hostile(EntityType<?> type) {
        // Hostile means any MONSTER-category type, any compiled extra species or any type in the
        // frequent-Elite tag.
        return type.getCategory() == MobCategory.MONSTER || hostiles.contains(type) || elite(type);
    }

    public static boolean elite(EntityType<?> type) {
        return type.is(SpawnComposition.FREQUENT_ELITES);
    }

    public static boolean wildlife(EntityType<?> type) {
        // Creature-category types that are also Elites or extra hostiles are not wildlife.
        return type.getCategory() == MobCategory.CREATURE && !hostile(type);
    }

    public static boolean resident(Entity entity) {
        return river != null && entity instanceof Mob mob && river.resident(mob);
    }

    /** Selects the spawn pool for a type at a position. */
    public static Pool pool(EntityType<?> type, ServerLevel level, BlockPos pos) {
        // An Elite becomes NEARBY_ELITE only inside a NEARBY_ELITE pass on this same level and
        // only for land hostiles; every other Elite goes to the general ELITE pool. Levels are
        // compared by identity.
        if (elite(type)) return pass() != null && pass().frame().level == level
                && pass().pool() == Pool.NEARBY_ELITE && NearbySpawnSites.landHostile(type)
                ? Pool.NEARBY_ELITE : Pool.ELITE;
        // Exact river columns cannot be separated from ordinary caps by category later.
        if (river != null && river.governs(type, level, pos)) return Pool.RIVER;
        Pass pass = pass();
        // A land hostile joins NEARBY either during a NEARBY pass or when its position lies inside
        // some player's nearby encounter area.
        if (pass != null && pass.frame().level == level && NearbySpawnSites.landHostile(type)
                && (pass.pool() == Pool.NEARBY || !pass.frame().nearbyPlayers(pos, false).isEmpty()))
            return Pool.NEARBY;
        // Any type that reaches here and is not hostile, including creatures and water mobs, is
        // peaceful.
        return hostile(type) ? Pool.ORDINARY : Pool.PEACEFUL;
    }

    /** Hostiles of any spawning category count against the monster cap. */
    public static MobCategory countedCategory(EntityType<?> type, MobCategory original) {
        // MISC stays MISC. For example, an extra hostile in the CREATURE category is counted as
        // MONSTER, so it takes monster cap space and not creature cap space.
        return original != MobCategory.MISC && hostile(type) ? MobCategory.MONSTER : original;
    }

    private static Set<MobCategory> eliteSourceCategories() {
        // Reads the frequent-Elite tag each time. An absent tag gives an empty set, so no source
        // category is allowed for ELITE.
        return BuiltInRegistries.ENTITY_TYPE.getTag(SpawnComposition.FREQUENT_ELITES)
                .map(types -> types.stream().map(type -> type.value().getCategory())
                        .filter(category -> category != MobCategory.MISC)
                        .collect(Collectors.toUnmodifiableSet()))
                .orElse(Set.of());
    }

    public static boolean sourceAllowed(Pool pool, MobCategory source) {
        return switch (pool) {
            case NEARBY_ELITE, NEARBY -> source == MobCategory.MONSTER;
            // Inside a pass the snapshot taken when the frame was built is used, so every check in
            // one spawn tick sees the same Elite categories.
            case ELITE -> (pass() == null ? eliteSourceCategories() : pass().frame().eliteSources).contains(source);
            case ORDINARY -> hostileSources.contains(source);
            case RIVER -> riverSources.contains(source);
            // Peaceful attempts may come from any category except MONSTER and MISC.
            case PEACEFUL -> source != MobCategory.MONSTER && source != MobCategory.MISC;
        };
    }

    public static Frame census() { return CENSUS.get(); }
    public static Pass pass() { return PASS.get(); }

    public static DaytimeHostilePolicy.Scope census(Frame frame) {
        return DaytimeHostilePolicy.scope(CENSUS, frame);
    }

    public static DaytimeHostilePolicy.Scope pass(@Nullable Frame frame, @Nullable Pool pool) {
        // A null frame clears the pass for the scope; a non-null frame requires a pool.
        return DaytimeHostilePolicy.scope(PASS, frame == null ? null
                : new Pass(frame, Objects.requireNonNull(pool)));
    }

    public static BlockPos sample(MobCategory source, ServerLevel level, LevelChunk chunk) {
        return river.sample(source, level, chunk);
    }

    /** Spawn census for one level. */
    public static final class Frame {
        public final ServerLevel level;
        public final boolean day;
        public final RiverPopulation<ServerPlayer> riverPopulation;
        public final LayeredSpawnPopulation<ServerPlayer> nearbyPopulation;
        public final LayeredSpawnPopulation<ServerPlayer> ordinaryPopulation;
        public final RiverPopulation<ServerPlayer> elitePopulation;
        public final LayeredSpawnPopulation<ServerPlayer> nearbyElitePopulation;
        public final RiverPopulation<ServerPlayer> wildlifePopulation;
        private final List<BlockPos> wildlifeSites = new ArrayList<>();
        private final EnumMap<Pool, Integer> held = new EnumMap<>(Pool.class);
        private final LocalMobCapCalculator players;
        private final Set<MobCategory> eliteSources = eliteSourceCategories();
        private final Map<ServerPlayer, EncounterArea> areas = new IdentityHashMap<>();
        private final Map<Long, Integer> surfaces = new HashMap<>();
        /**
         * Keyed by entry identity; each value holds two lazily filled variants, index 0 non-local
         * and index 1 local.
         */
        private final Map<MobSpawnSettings.SpawnerData, MobSpawnSettings.SpawnerData[]> composition = new IdentityHashMap<>();

        public Frame(ServerLevel level, int chunks, LocalMobCapCalculator players) {
            this.level = level;
            this.players = players;
            // Day or night is fixed when the frame is built, so every cap chosen from it stays the
            // same for the whole census.
            day = DaytimeHostilePolicy.daytime(level);
            riverPopulation = new RiverPopulation<>(SpawnEcologyConfig.riverCap(day), chunks);
            nearbyPopulation = new LayeredSpawnPopulation<>(SpawnEcologyConfig.nearbyCap(day),
                    SpawnEcologyConfig.value(SpawnEcologyConfig.CAVE_NEARBY), chunks, true);
            ordinaryPopulation = new LayeredSpawnPopulation<>(SpawnEcologyConfig.ordinaryCap(day),
                    SpawnEcologyConfig.value(SpawnEcologyConfig.CAVE_HOSTILES), chunks);
            elitePopulation = new RiverPopulation<>(SpawnEcologyConfig.value(SpawnEcologyConfig.ELITE_CAP), chunks, true);
            int nearbyElites = SpawnEcologyConfig.value(SpawnEcologyConfig.NEARBY_ELITE_CAP);
            nearbyElitePopulation = new LayeredSpawnPopulation<>(nearbyElites, nearbyElites, chunks, true);
            // The creature cap comes from categoryCap with 10 passed as its last argument.
            wildlifePopulation = new RiverPopulation<>(SpawnEcologyConfig.categoryCap(MobCategory.CREATURE, day, 10), chunks);
        }

        public List<ServerPlayer> players(ChunkPos pos) {
            return ((SpawnPlayersAccessor) players).megacore$playersNear(pos);
        }

        public void countRiver(ChunkPos pos) {
            riverPopulation.add(players(pos));
        }

        public MobSpawnSettings.SpawnerData balance(MobSpawnSettings.SpawnerData entry) {
            return balance(entry, null);
        }

        /** Caches the balanced entry separately for local and non-local biomes. */
        public MobSpawnSettings.SpawnerData balance(MobSpawnSettings.SpawnerData entry, Holder<Biome> biome) {
            boolean local = SpawnComposition.local(entry.type, biome);
            // The first call for an entry creates the array; the variant for the local flag is
            // computed once and then reused.
            var variants = composition.computeIfAbsent(entry, unused -> new MobSpawnSettings.SpawnerData[2]);
            int variant = local ? 1 : 0;
            if (variants[variant] == null) variants[variant] = SpawnComposition.balanceLocal(entry, local);
            return variants[variant];
        }

        /** Caches the surface height per column for this frame. */
        private Integer surface(BlockPos pos) {
            // ChunkPos.asLong is given block x and z here, so each key is one block column, not a
            // chunk.
            long key = ChunkPos.asLong(pos.getX(), pos.getZ());
            // containsKey is checked rather than a null get, because a column with no surface
            // caches null and must not be computed again.
            if (surfaces.containsKey(key)) return surfaces.get(key);
            Integer y = NearbySpawnSites.surfaceY(level, pos);
            surfaces.put(key, y);
            return y;
        }

        public boolean aboveGround(BlockPos pos) {
            Integer y = surface(pos);
            // A column with no surface height counts as above ground.
            return y == null || EncounterArea.surface(pos.getY(), y);
        }

        public double attemptChance(BlockPos pos) {
            // Only daytime surface positions get the day chance; cave positions, and every
            // position at night, use the other rate.
            return SpawnEcologyConfig.ordinaryChance(day && aboveGround(pos));
        }

        public void countOrdinary(Entity entity) {
            // Non-hostile entities are ignored; each hostile is counted in the surface or cave
            // layer of every player whose cap covers its chunk.
            if (hostile(entity.getType())) ordinaryPopulation.add(players(new ChunkPos(entity.blockPosition())),
                    aboveGround(entity.blockPosition()));
        }

        public boolean ordinaryRoom(ChunkPos pos) {
            return ordinaryPopulation.hasRoomSomewhere(players(pos));
        }

        public boolean ordinaryRoom(BlockPos pos) {
            return ordinaryPopulation.hasRoom(players(new ChunkPos(pos)), aboveGround(pos));
        }

        /** Cached per player; null for dead or spectating players and columns without a surface. */
        private EncounterArea area(ServerPlayer player) {
            // Dead or spectating players are excluded before the cache is checked, so the null
            // result is never stored for them.
            if (!player.isAlive() || player.isSpectator()) return null;
            if (areas.containsKey(player)) return areas.get(player);
            BlockPos pos = player.blockPosition();
            Integer y = surface(pos);
            EncounterArea result = y == null ? null
                    : new EncounterArea(pos, EncounterArea.surface(pos.getY(), y));
            areas.put(player, result);
            return result;
        }

        public List<ServerPlayer> nearbyPlayers(ChunkPos pos) {
            return players(pos).stream().filter(player -> {
                EncounterArea area = area(player);
                // Keeps players whose encounter area overlaps the chunk's block rectangle at all.
                return area != null && area.reaches(pos.getMinBlockX(), pos.getMinBlockZ(),
                        pos.getMaxBlockX(), pos.getMaxBlockZ());
            }).toList();
        }

        public List<ServerPlayer> nearbyPlayers(BlockPos pos, boolean spawning) {
            Integer y = surface(pos);
            // A position whose column has no surface has no nearby players, so it cannot join any
            // Nearby population.
            if (y == null) return List.of();
            return players(new ChunkPos(pos)).stream()
                    .filter(player -> {
                        EncounterArea area = area(player);
                        return area != null && area.contains(pos, y, spawning);
                    }).toList();
        }

        public boolean nearbyResident(Entity entity) {
            // Elites and River residents are left out so they are counted only in their own
            // populations.
            return entity instanceof Mob && !elite(entity.getType()) && !resident(entity)
                    && NearbySpawnSites.landHostile(entity.getType())
                    && !nearbyPlayers(entity.blockPosition(), false).isEmpty();
        }

        /** True for Elite, River or Nearby residents. */
        public boolean isolatedResident(Entity entity) {
            return elite(entity.getType()) || resident(entity) || nearbyResident(entity);
        }

        public void countElite(Entity entity) {
            elitePopulation.add(players(new ChunkPos(entity.blockPosition())));
            // Every Elite counts toward the general Elite cap of nearby players. Land-hostile
            // Elites inside an encounter area also take a Nearby Elite slot in their layer.
            if (nearbyEliteResident(entity)) nearbyElitePopulation.add(
                    nearbyPlayers(entity.blockPosition(), false), aboveGround(entity.blockPosition()));
        }

        public boolean nearbyEliteResident(Entity entity) {
            return elite(entity.getType()) && NearbySpawnSites.landHostile(entity.getType())
                    && !nearbyPlayers(entity.blockPosition(), false).isEmpty();
        }

        public boolean nearbyEliteRoom(ChunkPos pos) {
            return naturalElitesEnabled(level) && nearbyElitePopulation.hasRoom(
                    nearbyPlayers(pos), player -> area(player).surface());
        }

        public boolean nearbyEliteRoom(BlockPos pos) {
            // The position needs unlocked Elites, a 32-block gap from live players, at least one
            // area that allows spawning there, and room for every player whose area contains it.
            return naturalElitesEnabled(level) && spawningDistanceAllowed(pos)
                    && !nearbyPlayers(pos, true).isEmpty()
                    && nearbyElitePopulation.hasRoomForAll(nearbyPlayers(pos, false), aboveGround(pos));
        }

        public boolean nearbyPassRoom(Pool pool, ChunkPos pos) {
            return pool == Pool.NEARBY_ELITE ? nearbyEliteRoom(pos) : nearbyRoom(pos);
        }

        public boolean eliteRoom(ChunkPos pos) {
            // Every player whose cap covers the chunk must have Elite room, not just one.
            return naturalElitesEnabled(level) && elitePopulation.hasRoomForAll(players(pos));
        }

        public void countNearby(Entity entity) {
            nearbyPopulation.add(nearbyPlayers(entity.blockPosition(), false), aboveGround(entity.blockPosition()));
        }

        public boolean nearbyRoom(ChunkPos pos) {
            return nearbyPopulation.hasRoom(nearbyPlayers(pos), player -> area(player).surface());
        }

        public boolean nearbyRoom(BlockPos pos) {
            return spawningDistanceAllowed(pos) && !nearbyPlayers(pos, true).isEmpty()
                    && nearbyPopulation.hasRoomForAll(nearbyPlayers(pos, false), aboveGround(pos));
        }

        public boolean spawningDistanceAllowed(BlockPos pos) {
            // 1024 is 32 squared. Dead and spectating players never block a spawn.
            return players(new ChunkPos(pos)).stream().allMatch(player -> !player.isAlive()
                    || player.isSpectator() || player.blockPosition().distSqr(pos) >= 1024.0);
        }

        public void countWildlife(Entity entity) {
            if (entity instanceof Mob && wildlife(entity.getType())) countWildlife(entity.blockPosition());
        }

        private void countWildlife(BlockPos pos) {
            wildlifePopulation.add(players(new ChunkPos(pos)));
            wildlifeSites.add(pos.immutable());
        }

        public boolean wildlifeRoom(ChunkPos pos) {
            // Checks each covering player's local wildlife room; the global total is not consulted
            // here.
            return wildlifePopulation.hasLocalRoomForAll(players(pos));
        }

        /** Keeps new wildlife at least 16 blocks from already counted wildlife. */
        public boolean wildlifeRoom(BlockPos pos) {
            return wildlifeRoom(new ChunkPos(pos)) && spawningDistanceAllowed(pos)
                    && wildlifeSites.stream().noneMatch(site -> site.distSqr(pos) < 256.0);
        }

        public boolean nearbyDue(ChunkPos pos) {
            // Mixes in the chunk coordinates so chunks fall due on different ticks. With an
            // interval of 20 at game time 100, chunk (1,0) gives 131 mod 20 = 11 and is not due,
            // while chunk (-1,-2) gives 35 mod 20 = 15. floorMod keeps negative sums in range.
            return Math.floorMod(level.getGameTime() + 31L * pos.x + 17L * pos.z,
                    SpawnEcologyConfig.value(SpawnEcologyConfig.NEARBY_INTERVAL)) == 0;
        }

        public boolean riverRoom(ChunkPos pos) {
            return riverPopulation.hasRoom(players(pos));
        }

        public boolean riverDue(ChunkPos pos) {
            return Math.floorMod(level.getGameTime() + 31L * pos.x + 17L * pos.z,
                    SpawnEcologyConfig.value(SpawnEcologyConfig.RIVER_INTERVAL)) == 0;
        }

        /** Counts held refill slots against the populations of the players they belong to. */
        public void applyDelays(List<SpawnRefillDelays.Slot> slots, Consumer<BlockPos> ordinary) {
            for (SpawnRefillDelays.Slot slot : slots) {
                // A slot counts only for players standing in the same surface or cave layer as the
                // slot.
                List<ServerPlayer> eligible = players(new ChunkPos(slot.pos())).stream()
                        .filter(player -> {
                            EncounterArea area = area(player);
                            if (area == null || area.surface() != slot.surface()) return false;
                            if (slot.pool() == Pool.NEARBY || slot.pool() == Pool.NEARBY_ELITE)
                                return area.containsLayer(slot.pos(), slot.surface(), false);
                            // Other pools count players within 128 blocks.
                            return player.blockPosition().distSqr(slot.pos()) <= 16384.0;
                        })
                        .toList();
                // A slot with no eligible player is not counted and not added to held, so it takes
                // no cap space.
                if (eligible.isEmpty()) continue;
                switch (slot.pool()) {
                    // A Nearby Elite slot takes space in both the general Elite and Nearby Elite
                    // caps, as countElite does for live mobs.
                    case NEARBY_ELITE -> { elitePopulation.add(eligible); nearbyElitePopulation.add(eligible, slot.surface()); }
                    case ELITE -> elitePopulation.add(eligible);
                    case NEARBY -> nearbyPopulation.add(eligible, slot.surface());
                    // The callback receives ordinary slot positions so the caller can count them,
                    // for example toward the monster category.
                    case ORDINARY -> { ordinaryPopulation.add(eligible, slot.surface()); ordinary.accept(slot.pos()); }
                    case RIVER -> riverPopulation.add(eligible);
                    case PEACEFUL -> countWildlife(slot.pos());
                }
                // held records how many slots were applied per pool, so log can subtract them from
                // the live counts.
                held.merge(slot.pool(), 1, Integer::sum);
            }
        }

        public int held(Pool pool) { return held.getOrDefault(pool, 0); }

        public void log(NaturalSpawner.SpawnState state) {
            // Both reports run once every 200 game ticks.
            if (level.getGameTime() % 200L == 0L) NearbySpawnSites.log(level);
            if (level.getGameTime() % 200L == 0L) MegaCore.LOGGER.info(
                "SPAWN_ECOLOGY census dimension={} day={} chunks={} ordinary={} river={}/{} peaceful={} limitsPerPlayer ordinarySurface={} ordinaryCave={} river={} nearby={} nearbySurfaceCap={} nearbyCaveCap={} nearbyRadius={} elite={}/{} refillHeld={} layerCountsIncludingHeld ordinarySurface={} ordinaryCave={} nearbySurface={} nearbyCave={} wildlifeIncludingFarmsAndHeld={} naturalElitesEnabled={} nearbyElite={} nearbyEliteCap={} nearbyEliteSurfaceIncludingHeld={} nearbyEliteCaveIncludingHeld={}",
                level.dimension().location(), day, state.getSpawnableChunkCount(),
                state.getMobCategoryCounts().getInt(MobCategory.MONSTER) - held(Pool.ORDINARY),
                riverPopulation.count() - held(Pool.RIVER), riverPopulation.globalCap(),
                state.getMobCategoryCounts().object2IntEntrySet().stream()
                        .filter(e -> e.getKey() != MobCategory.MONSTER && e.getKey() != MobCategory.MISC).toList(),
                SpawnEcologyConfig.ordinaryCap(day), SpawnEcologyConfig.value(SpawnEcologyConfig.CAVE_HOSTILES),
                SpawnEcologyConfig.riverCap(day), nearbyPopulation.count() - held(Pool.NEARBY),
                SpawnEcologyConfig.nearbyCap(day), SpawnEcologyConfig.value(SpawnEcologyConfig.CAVE_NEARBY), 48,
                elitePopulation.count() - held(Pool.ELITE) - held(Pool.NEARBY_ELITE),
                elitePopulation.globalCap(),
                held,
                ordinaryPopulation.count(true), ordinaryPopulation.count(false),
                nearbyPopulation.count(true), nearbyPopulation.count(false),
                wildlifePopulation.count(), naturalElitesEnabled(level),
                nearbyElitePopulation.count() - held(Pool.NEARBY_ELITE),
                SpawnEcologyConfig.value(SpawnEcologyConfig.NEARBY_ELITE_CAP),
                nearbyElitePopulation.count(true), nearbyElitePopulation.count(false));
        }
    }
}
