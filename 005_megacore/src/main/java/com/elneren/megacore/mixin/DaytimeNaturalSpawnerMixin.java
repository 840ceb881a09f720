/*
 * Reshapes natural mob spawning into ecology pools. spawnForChunk opens a spawn budget, then runs
 * vanilla chunk spawning once per pool inside a SpawnEcology pass. The three inner hooks read that
 * pass back through SpawnEcology.pass() and act only when its frame belongs to the same level.
 * spawnCategoryForChunk picks how positions are chosen for each pool, spawnCategoryForPosition
 * thins ordinary and elite attempts, and mobsAt limits candidates to the pass's pool and
 * rebalances combat entries. With no pass open, every hook defers to vanilla.
 */
package com.elneren.megacore.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elneren.megacore.world.DaytimeHostilePolicy;
import com.elneren.megacore.world.NearbySpawnSites;
import com.elneren.megacore.world.SpawnEcology;
import com.elneren.megacore.world.SpawnEcologyConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(NaturalSpawner.class)
public abstract class DaytimeNaturalSpawnerMixin {
    @WrapMethod(method = "spawnForChunk")
    private static void megacore$scopeNativeBudget(final ServerLevel level, final net.minecraft.world.level.chunk.LevelChunk chunk, final NaturalSpawner.SpawnState state, final boolean friendly, final boolean monster, final boolean rare, final Operation<Void> original) {
        // The budget stays open across every pool pass below and closes when this chunk's spawning
        // ends, even if an exception is thrown.
        try (final var ignored = DaytimeHostilePolicy.budget(level)) {
            final var frame = ((SpawnEcology.State) state).megacore$ecology();
            // A state without an ecology frame still gets one vanilla run, under a pass that has
            // no frame and no pool.
            if (frame == null) {
                try (final var uninitialized = SpawnEcology.pass(null, null)) {
                    original.call(level, chunk, state, friendly, monster, rare);
                }
                return;
            }
            // Passes run in enum declaration order, and each one reuses the same SpawnState and
            // chunk.
            for (final var pool : SpawnEcology.Pool.values()) {
                // PEACEFUL runs only when the caller asked for friendly spawns, and every other
                // pool only when it asked for monsters. For example, friendly false and monster
                // true skips PEACEFUL and runs the rest.
                if (pool == SpawnEcology.Pool.PEACEFUL ? friendly : monster) {
                    try (final var pass = SpawnEcology.pass(frame, pool)) {
                        // Vanilla is called with friendly true for every pass, and with monster
                        // true for every pass except PEACEFUL; rare is passed through unchanged.
                        original.call(level, chunk, state, true, pool != SpawnEcology.Pool.PEACEFUL, rare);
                    }
                }
            }
        }
    }

    @WrapMethod(method = "spawnCategoryForChunk")
    private static void megacore$attempt(final MobCategory category, final ServerLevel level, final net.minecraft.world.level.chunk.LevelChunk chunk, final NaturalSpawner.SpawnPredicate predicate, final NaturalSpawner.AfterSpawnCallback callback, final Operation<Void> original) {
        final var pass = SpawnEcology.pass();
        // With no pass, or with a pass from another level's spawning, this category is left to
        // vanilla.
        if (pass == null || pass.frame().level != level) {
            original.call(category, level, chunk, predicate, callback);
            return;
        }
        // The nearby pools spawn at sites sampled around players instead of at vanilla's random
        // chunk position.
        if (pass.pool() == SpawnEcology.Pool.NEARBY || pass.pool() == SpawnEcology.Pool.NEARBY_ELITE) {
            // Runs up to NEARBY_SAMPLES rounds and stops early once the frame reports no room left
            // for this pool near the chunk.
            for (var sample = 0; sample < SpawnEcologyConfig.value(SpawnEcologyConfig.NEARBY_SAMPLES) && pass.frame().nearbyPassRoom(pass.pool(), chunk.getPos()); sample++) {
                // A one-element array is used because the lambda can only capture effectively
                // final locals.
                final var spawnedAny = new int[] { 0 };
				for (final var position : NearbySpawnSites.sample(level, chunk, pass.frame().nearbyPlayers(chunk.getPos()))) {
					NearbySpawnSites.attempted(level);
					NaturalSpawner.spawnCategoryForPosition(category, level, chunk, position, predicate, (mob, pos) -> {
						callback.run(mob, pos);
						spawnedAny[0]++;
						NearbySpawnSites.spawned(level);
					});
					// The first site that spawns anything ends this round, and the next round
					// draws new sites.
					if (spawnedAny[0] > 0) break;
                }
            }
            return;
        }
        if (pass.pool() == SpawnEcology.Pool.RIVER) {
            for (var sample = 0; sample < SpawnEcologyConfig.value(SpawnEcologyConfig.RIVER_SAMPLES) && pass.frame().riverRoom(chunk.getPos()); sample++) {
                // A null sample means there is no usable river position this round, but the round
                // still counts toward RIVER_SAMPLES.
                final var position = SpawnEcology.sample(category, level, chunk);
                if (position != null) NaturalSpawner.spawnCategoryForPosition(category, level, chunk, position, predicate, callback);
            }
            return;
        }
        // PEACEFUL_ATTEMPTS acts as a probability here. With 0.25, nextFloat() falls below it on
        // about one call in four, which gives one attempt at a surface column.
        if (pass.pool() == SpawnEcology.Pool.PEACEFUL && category == MobCategory.CREATURE) {
            if (level.random.nextFloat() < SpawnEcologyConfig.value(SpawnEcologyConfig.PEACEFUL_ATTEMPTS)) {
                final var x = chunk.getPos().getMinBlockX() + level.random.nextInt(16);
                final var z = chunk.getPos().getMinBlockZ() + level.random.nextInt(16);
                // x & 15 turns the world coordinate into the chunk-local column index 0–15, and
                // the mob is placed one block above the reported height.
                final var y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
                NaturalSpawner.spawnCategoryForPosition(category, level, chunk, new BlockPos(x, y, z), predicate, callback);
            }
            return;
        }
        // ORDINARY and ELITE always keep vanilla's attempt. Any other pool that arrives here, such
        // as PEACEFUL with a category other than CREATURE, runs it with PEACEFUL_ATTEMPTS
        // probability.
        final var eliteCompensation = pass.pool() == SpawnEcology.Pool.ORDINARY || pass.pool() == SpawnEcology.Pool.ELITE
            ? 1.0D
            : SpawnEcologyConfig.value(SpawnEcologyConfig.PEACEFUL_ATTEMPTS);
        // A factor of 1 or more proceeds without drawing a random number.
        if (eliteCompensation >= 1.0D || level.random.nextFloat() < eliteCompensation) {
            original.call(category, level, chunk, predicate, callback);
        }
    }

    @WrapMethod(method = "spawnCategoryForPosition(Lnet/minecraft/world/entity/MobCategory;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/ChunkAccess;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/NaturalSpawner$SpawnPredicate;Lnet/minecraft/world/level/NaturalSpawner$AfterSpawnCallback;)V")
    private static void megacore$positionAttempt(final MobCategory category, final ServerLevel level, final net.minecraft.world.level.chunk.ChunkAccess chunk, final BlockPos position, final NaturalSpawner.SpawnPredicate predicate, final NaturalSpawner.AfterSpawnCallback callback, final Operation<Void> original) {
        final var pass = SpawnEcology.pass();
        // && binds tighter than ||, so vanilla runs unchanged when there is no pass, when the
        // level differs, or when the pool is neither ORDINARY nor ELITE. That includes the direct
        // calls made by the nearby, river and peaceful branches above.
        if (pass == null || pass.frame().level != level || pass.pool() != SpawnEcology.Pool.ORDINARY && pass.pool() != SpawnEcology.Pool.ELITE) {
            original.call(category, level, chunk, position, predicate, callback);
            return;
        }
        // The frame sets a chance for each position; for example, 0.4 lets about two in five
        // attempts through.
        final var chance = pass.frame().attemptChance(position);
        if (chance >= 1.0D || level.random.nextFloat() < chance) {
            original.call(category, level, chunk, position, predicate, callback);
        }
    }

    @ModifyReturnValue(method = "mobsAt", at = @At("RETURN"))
    private static WeightedRandomList<MobSpawnSettings.SpawnerData> megacore$ecologicalCandidates(final WeightedRandomList<MobSpawnSettings.SpawnerData> candidates, final ServerLevel level, final net.minecraft.world.level.StructureManager structures, final net.minecraft.world.level.chunk.ChunkGenerator generator, final MobCategory category, final BlockPos position, final Holder<Biome> precomputedBiome) {
        final var pass = SpawnEcology.pass();
        if (pass == null || pass.frame().level != level) {
            return candidates;
        }
        // Uses the caller's biome when one is supplied, and otherwise looks it up at the position.
        final var biome = precomputedBiome != null ? precomputedBiome : level.getBiome(position);
        // Keeps only the entries SpawnEcology assigns to this pass's pool at this position.
        // Entries for ORDINARY, ELITE, NEARBY and NEARBY_ELITE are reweighted by frame.balance,
        // while entries for other pools pass through unchanged. The resulting list can be empty.
        return WeightedRandomList.create(candidates.unwrap().stream()
            .filter(entry -> SpawnEcology.pool(entry.type, level, position) == pass.pool())
            .map(entry -> pass.pool() == SpawnEcology.Pool.NEARBY_ELITE || pass.pool() == SpawnEcology.Pool.ELITE
                    || pass.pool() == SpawnEcology.Pool.NEARBY || pass.pool() == SpawnEcology.Pool.ORDINARY ? pass.frame().balance(entry, biome) : entry)
            .toList());
    }
}
