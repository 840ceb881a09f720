/*
 * Connects the river habitat rules to spawning. register gives the spawn ecology an adapter that
 * maps entity types to habitat roles and samples spawn positions, then installs five event
 * listeners. At server start the two boolean game rules toggling fisherman and fish spawns are
 * looked up, and startup fails if they or the two entity types are missing. For natural overworld
 * spawns, the placement listener lets the habitat decide at governed positions, the finalize
 * listener flags mobs born on accepted positions as residents, and the join listener replaces a
 * resident's roaming goals with a RiverWanderGoal. A separate listener rewrites frozen-river
 * monster spawn lists.
 */
package com.elneren.megabic.river;

import com.elneren.megabic.mixin.MobGoalSelectorAccessor;
import com.elneren.megacore.world.SpawnEcology;
import com.elneren.megastart.shelter.TemperateOverworldBiomes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

/**
 * Overworld river spawning for Drowned and Born in Chaos' zombie fisherman
 * and corpse fish.
 *
 * <p>Natural spawns of these mobs inside river habitats must land on an
 * accepted position; those that do are marked as residents and wander only
 * within their habitat.
 */
public final class RiverMobSpawning {
    /**
     * Persistent-data key whose true value marks a habitat resident; persistent data is saved with
     * the entity, so the mark survives reloads.
     */
    public static final String RESIDENT = "megabic_river_resident";

    private static final ResourceLocation FISHERMAN =
            ResourceLocation.parse("born_in_chaos_v1:zombie_fisherman");
    private static final ResourceLocation FISH =
            ResourceLocation.parse("born_in_chaos_v1:corpse_fish");
    /**
     * Rule keys by id, rebuilt at each server start; onPlacement reads it, so placement checks
     * rely on onServerStarting having run first.
     */
    private static final Map<String, GameRules.Key<GameRules.BooleanValue>> RULES =
            new HashMap<>();

    private RiverMobSpawning() {
    }

    public static void register() {
        // The adapter handles drowned, fisherman and fish; governs and resident return false for
        // any other type.
        SpawnEcology.registerRiver(new SpawnEcology.RiverAdapter() {
            public Set<ResourceLocation> types() {
                return Set.of(ResourceLocation.parse("minecraft:drowned"), FISHERMAN, FISH);
            }

            public boolean governs(EntityType<?> type, ServerLevel level, BlockPos pos) {
                RiverHabitat.Role role = role(type);
                return role != null && RiverHabitat.governs(RiverHabitat.terrain(level), role, pos);
            }

            public boolean resident(Mob mob) {
                return role(mob.getType()) != null && RiverMobSpawning.resident(mob);
            }

            public BlockPos sample(MobCategory source, ServerLevel level, LevelChunk chunk) {
                // Draws a random column in the chunk and a random depth choice, then delegates to
                // samplePosition, which may return null.
                int x = chunk.getPos().getMinBlockX() + level.random.nextInt(16);
                int z = chunk.getPos().getMinBlockZ() + level.random.nextInt(16);
                return samplePosition(RiverHabitat.terrain(level), source, x, z, level.random.nextInt());
            }
        }, java.util.Set.of(
                FISH,
                ResourceLocation.parse("born_in_chaos_v1:glutton_fish")
        ));
        NeoForge.EVENT_BUS.addListener(RiverMobSpawning::onServerStarting);
        // LOW priority lets normal-priority listeners decide first, and a FAIL they set is then
        // kept by onPlacement.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, RiverMobSpawning::onPlacement);
        NeoForge.EVENT_BUS.addListener(RiverMobSpawning::onFinalize);
        NeoForge.EVENT_BUS.addListener(RiverMobSpawning::onJoin);
        NeoForge.EVENT_BUS.addListener(RiverMobSpawning::onPotentialSpawns);
    }

    private static void onPotentialSpawns(LevelEvent.PotentialSpawns event) {
        // Only monster lists in server levels with the mainland climate are touched.
        if (!(event.getLevel() instanceof ServerLevel level)
                || event.getMobCategory() != MobCategory.MONSTER
                || !TemperateOverworldBiomes.usesMainlandClimate(level)) {
            return;
        }
        BlockPos pos = event.getPos();
        // Chunks not already fully loaded are ignored instead of being loaded.
        ChunkAccess chunk = level.getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, false);
        if (chunk == null
                || !chunk.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2)
                        .is(Biomes.FROZEN_RIVER)) {
            return;
        }
        // Takes the first drowned entry from the plain river biome's monster list; without one the
        // event is left unchanged.
        Optional<MobSpawnSettings.SpawnerData> ordinary = level.registryAccess()
                .registryOrThrow(Registries.BIOME)
                .getHolderOrThrow(Biomes.RIVER)
                .value()
                .getMobSettings()
                .getMobs(event.getMobCategory())
                .unwrap()
                .stream()
                .filter(entry -> entry.type == EntityType.DROWNED)
                .findFirst();
        if (ordinary.isEmpty()) {
            return;
        }
        restoreOrdinaryDrowned(event, ordinary.get());
    }

    /** Replaces each weight-one Drowned entry with the ordinary river Drowned entry. */
    static void restoreOrdinaryDrowned(LevelEvent.PotentialSpawns event,
            MobSpawnSettings.SpawnerData ordinary) {
        // Iterates a copy because entries are removed and added on the event's own list; each
        // weight-one drowned entry is swapped separately, so two of them add the ordinary entry
        // twice, and drowned entries of other weights stay.
        for (MobSpawnSettings.SpawnerData entry : List.copyOf(event.getSpawnerDataList())) {
            if (entry.type == EntityType.DROWNED && entry.getWeight().asInt() == 1) {
                event.removeSpawnerData(entry);
                event.addSpawnerData(ordinary);
            }
        }
    }

    /** Picks a spawn position in the column at x, z for the given category, or null. */
    @Nullable
    static BlockPos samplePosition(RiverHabitat.Terrain terrain, MobCategory source,
            int x, int z, int depthChoice) {
        // Water-creature sampling goes straight to the fish rules; categories other than this and
        // monster give null.
        if (source == MobCategory.WATER_CREATURE) {
            return RiverHabitat.destination(terrain, RiverHabitat.Role.FISH, x, z, depthChoice);
        }
        if (source != MobCategory.MONSTER) {
            return null;
        }
        // Drowned water is tried first, then a fisherman bank.
        BlockPos drowned = RiverHabitat.destination(terrain, RiverHabitat.Role.DROWNED, x, z, 0);
        return drowned != null
                ? drowned
                : RiverHabitat.destination(terrain, RiverHabitat.Role.FISHERMAN, x, z, 0);
    }

    private static void onServerStarting(ServerAboutToStartEvent event) {
        // Cleared first so a later server start in the same process rebuilds the map from scratch.
        RULES.clear();
        GameRules.visitGameRuleTypes(new GameRules.GameRuleTypeVisitor() {
            public void visitBoolean(
                    GameRules.Key<GameRules.BooleanValue> key,
                    GameRules.Type<GameRules.BooleanValue> type) {
                if (key.getId().equals("zombieFishermanSpawn") || key.getId().equals("corpseFishSpawn")) {
                    RULES.put(key.getId(), key);
                }
            }
        });
        // Requires both rule ids to have been visited and both entity types to be registered.
        if (RULES.size() != 2
                || BuiltInRegistries.ENTITY_TYPE.getOptional(FISHERMAN).isEmpty()
                || BuiltInRegistries.ENTITY_TYPE.getOptional(FISH).isEmpty()) {
            throw new IllegalStateException(
                    "River habitats require Born in Chaos fisherman/fish and their native spawn toggles");
        }
    }

    @Nullable
    public static RiverHabitat.Role role(EntityType<?> type) {
        // Drowned is matched by identity; the other two by registry id, as they are only
        // referenced by name.
        if (type == EntityType.DROWNED) {
            return RiverHabitat.Role.DROWNED;
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (FISHERMAN.equals(id)) {
            return RiverHabitat.Role.FISHERMAN;
        }
        return FISH.equals(id) ? RiverHabitat.Role.FISH : null;
    }

    public static boolean natural(MobSpawnType type) {
        // Spawners, eggs, commands and other spawn types fall outside the habitat rules.
        return type == MobSpawnType.NATURAL || type == MobSpawnType.CHUNK_GENERATION;
    }

    private static void onPlacement(MobSpawnEvent.SpawnPlacementCheck event) {
        RiverHabitat.Role role = role(event.getEntityType());
        // Non-river types, non-natural spawns and other dimensions keep whatever result earlier
        // listeners set.
        if (role == null || !natural(event.getSpawnType())
                || !event.getLevel().getLevel().dimension().equals(Level.OVERWORLD)) {
            return;
        }
        if (event.getResult() == MobSpawnEvent.SpawnPlacementCheck.Result.FAIL) {
            return;
        }
        ServerLevelAccessor level = event.getLevel();
        RiverHabitat.Terrain terrain = RiverHabitat.terrain(level);
        // Outside governed positions the event is left as is, so the normal spawn rules decide.
        if (!RiverHabitat.governs(terrain, role, event.getPos())) {
            return;
        }
        String rule = role == RiverHabitat.Role.FISHERMAN
                ? "zombieFishermanSpawn" : "corpseFishSpawn";
        // Drowned have no toggle; fisherman and fish read their rule through RULES.
        boolean enabled = role == RiverHabitat.Role.DROWNED
                || level.getLevel().getGameRules().getBoolean(RULES.get(rule));
        // Inside governed positions the result is forced: SUCCEED needs the toggle, non-peaceful
        // difficulty, monster-level darkness, an accepted position and, for drowned, a 1 in 15
        // roll; anything else is FAIL, which also blocks governed but unaccepted spots.
        boolean allowed = enabled && level.getDifficulty() != Difficulty.PEACEFUL
                && Monster.isDarkEnoughToSpawn(level, event.getPos(), event.getRandom())
                && RiverHabitat.accepts(terrain, role, event.getPos())
                && (role != RiverHabitat.Role.DROWNED || event.getRandom().nextInt(15) == 0);
        event.setResult(allowed ? MobSpawnEvent.SpawnPlacementCheck.Result.SUCCEED
                : MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
    }

    /** Marks naturally spawned river mobs born at an accepted position as residents. */
    private static void onFinalize(FinalizeSpawnEvent event) {
        // Checks accepts at the entity's final block position, so only mobs that end on an
        // accepted spot are flagged.
        RiverHabitat.Role role = role(event.getEntity().getType());
        if (natural(event.getSpawnType()) && role != null
                && event.getLevel().getLevel().dimension().equals(Level.OVERWORLD)
                && RiverHabitat.accepts(RiverHabitat.terrain(event.getLevel()), role,
                        event.getEntity().blockPosition())) {
            event.getEntity().getPersistentData().putBoolean(RESIDENT, true);
        }
    }

    private static void onJoin(EntityJoinLevelEvent event) {
        // Runs on every join, including loads from disk, so saved residents regain their goal;
        // client levels and non-pathfinder mobs are skipped.
        if (event.getLevel().isClientSide
                || !event.getLevel().dimension().equals(Level.OVERWORLD)
                || !(event.getEntity() instanceof PathfinderMob mob) || !resident(mob)) {
            return;
        }
        RiverHabitat.Role role = role(mob.getType());
        if (role == null) {
            return;
        }
        GoalSelector goals = ((MobGoalSelectorAccessor) mob).megabic$goalSelector();
        // An existing RiverWanderGoal means the swap already happened, so repeated joins do not
        // stack goals.
        if (goals.getAvailableGoals().stream().anyMatch(g -> g.getGoal() instanceof RiverWanderGoal)) {
            return;
        }
        // Collects the matches before removing them, so the goal set is not changed while it is
        // streamed; every role loses random strolling, and drowned also lose the beach and swim-up
        // goals, matched by class name.
        goals.getAvailableGoals().stream()
                .map(g -> g.getGoal())
                .filter(g -> g instanceof RandomStrollGoal
                        || (role == RiverHabitat.Role.DROWNED
                                && (g.getClass().getName().equals("net.minecraft.world.entity.monster.Drowned$DrownedGoToBeachGoal")
                                        || g.getClass().getName().equals("net.minecraft.world.entity.monster.Drowned$DrownedSwimUpGoal"))))
                .toList()
                .forEach(goals::removeGoal);
        // The habitat-restricted wander goal takes priority 7 in the selector.
        goals.addGoal(7, new RiverWanderGoal(mob, role));
    }

    /**
     * A missing key reads as false, so unflagged mobs are not residents.
     */
    public static boolean resident(Mob mob) {
        return mob.getPersistentData().getBoolean(RESIDENT);
    }
}
