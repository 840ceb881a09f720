/*
 * Extends SpawnState with a census frame, attached after createState, and uses it in three places.
 * It charges active refill delays into vanilla's monster counters. While a spawn pass opened for
 * this same frame is active, it swaps category and candidate checks for per-pool room checks. It
 * also tallies newly spawned mobs the same way the accounting mixin tallies existing ones. When
 * there is no pass, or the pass belongs to another frame, the checks fall through to vanilla.
 */
package com.elneren.megacore.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.elneren.megacore.world.NearbySpawnSites;
import com.elneren.megacore.world.SpawnEcology;
import com.elneren.megacore.world.SpawnRefillDelays;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LocalMobCapCalculator;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/** Routes each proposed spawn to one source of elite, nearby, resident, ordinary monster, or wildlife room. */
@Mixin(NaturalSpawner.SpawnState.class)
public abstract class SpawnEcologyStateMixin implements SpawnEcology.State {
	/**
	 * Null until the census mixin attaches a frame. While null, the afterSpawn wrappers behave as
	 * vanilla and applyRefillDelays does nothing.
	 */
	@Unique private SpawnEcology.Frame megacore$frame;

	@Override public SpawnEcology.Frame megacore$ecology() { return megacore$frame; }
	@Override public void megacore$ecology(SpawnEcology.Frame frame) { megacore$frame = frame; }

	@Override public void megacore$applyRefillDelays() {
		if (megacore$frame == null) return;
		ServerLevel level = megacore$frame.level;
		// Each active refill slot at the current game time is charged as one MONSTER, both
		// globally and in its chunk. Example: two active slots raise the global MONSTER count by 2
		// and add one local MONSTER to each slot's chunk.
		megacore$frame.applyDelays(SpawnRefillDelays.get(level).activeSlots(level.getGameTime()), pos -> {
			mobCategoryCounts.addTo(MobCategory.MONSTER, 1);
			localMobCapCalculator.addMob(new ChunkPos(pos), MobCategory.MONSTER);
		});
	}

	@Shadow @Final private Object2IntOpenHashMap<MobCategory> mobCategoryCounts;
	@Shadow @Final private LocalMobCapCalculator localMobCapCalculator;
	@Shadow protected abstract boolean canSpawnForCategory(MobCategory category, ChunkPos pos);

	@WrapMethod(method = "canSpawnForCategory")
	private boolean megacore$poolRoom(MobCategory category, ChunkPos pos, Operation<Boolean> original) {
		SpawnEcology.Pass pass = SpawnEcology.pass();
		// The identity check limits pool rules to the state whose frame opened the active pass.
		if (pass == null || pass.frame() != megacore$frame) return original.call(category, pos);
		// A pool can reject a category outright before any room is looked up.
		if (!SpawnEcology.sourceAllowed(pass.pool(), category))
			return false;
		return switch (pass.pool()) {
			case ELITE -> megacore$frame.eliteRoom(pos);
			// For nearby and river pools the due check runs first and short-circuits the room
			// check.
			case NEARBY_ELITE -> megacore$frame.nearbyDue(pos) && megacore$frame.nearbyEliteRoom(pos);
			case RIVER -> megacore$frame.riverDue(pos) && megacore$frame.riverRoom(pos);
			case NEARBY -> megacore$frame.nearbyDue(pos) && megacore$frame.nearbyRoom(pos);
			case ORDINARY -> megacore$frame.ordinaryRoom(pos);
			// The peaceful pool substitutes wildlife room only for CREATURE; any other category
			// keeps vanilla's cap.
			case PEACEFUL -> category == MobCategory.CREATURE ? megacore$frame.wildlifeRoom(pos) : original.call(category, pos);
		};
	}

	@WrapMethod(method = "canSpawn")
	private boolean megacore$candidateRoom(EntityType<?> type, BlockPos pos, ChunkAccess chunk, Operation<Boolean> original) {
		SpawnEcology.Pass pass = SpawnEcology.pass();
		if (pass == null || pass.frame() != megacore$frame) return original.call(type, pos, chunk);
		// A candidate is tried only in its own pool's pass. For example, a type that
		// SpawnEcology.pool places in RIVER at this position is refused during an ORDINARY pass.
		if (SpawnEcology.pool(type, megacore$frame.level, pos) != pass.pool()) return false;
		// Land hostiles in every pool also need an allowed site and a permitted spawning distance.
		if (NearbySpawnSites.landHostile(type) && (!NearbySpawnSites.allowed(megacore$frame.level, pos) || !megacore$frame.spawningDistanceAllowed(pos))) return false;
		if (pass.pool() == SpawnEcology.Pool.ELITE) {
			if (!megacore$frame.eliteRoom(new ChunkPos(pos))) return false;
			// An elite land hostile with players nearby needs nearby elite room as well as chunk
			// elite room.
			if (NearbySpawnSites.landHostile(type) && !megacore$frame.nearbyPlayers(pos, false).isEmpty()
					&& !megacore$frame.nearbyEliteRoom(pos)) return false;
		} else if (pass.pool() == SpawnEcology.Pool.NEARBY_ELITE) {
			if (!megacore$frame.nearbyEliteRoom(pos)) return false;
		} else if (pass.pool() == SpawnEcology.Pool.RIVER) {
			if (!megacore$frame.riverRoom(new ChunkPos(pos))) return false;
		} else if (pass.pool() == SpawnEcology.Pool.NEARBY) {
			if (!megacore$frame.nearbyRoom(pos)) return false;
		} else if (pass.pool() == SpawnEcology.Pool.ORDINARY) {
			if (!megacore$frame.ordinaryRoom(pos)) return false;
		} else if (SpawnEcology.wildlife(type)) {
			if (!megacore$frame.wildlifeRoom(pos)) return false;
		} else if (!canSpawnForCategory(type.getCategory(), new ChunkPos(pos))) return false;
		// Vanilla's own canSpawn runs only after every pool check has passed.
		return original.call(type, pos, chunk);
	}

	@WrapOperation(method = "afterSpawn", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/EntityType;getCategory()Lnet/minecraft/world/entity/MobCategory;"))
	private MobCategory megacore$newCategory(EntityType<?> type, Operation<MobCategory> original) {
		MobCategory category = original.call(type);
		// Applies the same category mapping as at census time, so new spawns land in the same
		// counters as existing entities.
		return megacore$frame == null ? category : SpawnEcology.countedCategory(type, category);
	}

	@WrapOperation(method = "afterSpawn", at = @At(value = "INVOKE",
			target = "Lit/unimi/dsi/fastutil/objects/Object2IntOpenHashMap;addTo(Ljava/lang/Object;I)I"))
	private int megacore$newRiverGlobal(Object2IntOpenHashMap<MobCategory> counts, Object category, int increment,
			Operation<Integer> original, @Local(argsOnly = true) Mob mob) {
		// Every mob spawned while a frame is attached is tagged before routing, including elites
		// and residents.
		if (megacore$frame != null) mob.getPersistentData().putBoolean("megacore_natural_population", true);
		// Wildlife is counted for each new mob before routing, matching the census-time count of
		// every iterated entity.
		if (megacore$frame != null) megacore$frame.countWildlife(mob);
		// Same order as at census time: elite, nearby, river, then ordinary. The first match
		// leaves the global map unchanged and returns its current count.
		if (megacore$frame != null && SpawnEcology.elite(mob.getType())) {
			megacore$frame.countElite(mob);
			return counts.getInt(category);
		}
		if (megacore$frame != null && megacore$frame.nearbyResident(mob)) {
			megacore$frame.countNearby(mob);
			return counts.getInt(category);
		}
		if (megacore$frame != null && SpawnEcology.resident(mob)) {
			// The river tally is keyed by the chunk that contains the mob's block position.
			megacore$frame.countRiver(new ChunkPos(mob.blockPosition()));
			return counts.getInt(category);
		}
		if (megacore$frame != null) megacore$frame.countOrdinary(mob);
		return original.call(counts, category, increment);
	}

	@WrapOperation(method = "afterSpawn", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/level/LocalMobCapCalculator;addMob(Lnet/minecraft/world/level/ChunkPos;Lnet/minecraft/world/entity/MobCategory;)V"))
	private void megacore$newRiverLocal(LocalMobCapCalculator counts, ChunkPos pos, MobCategory category,
			Operation<Void> original, @Local(argsOnly = true) Mob mob) {
		// Only isolated residents are kept out of the per-chunk cap.
		if (megacore$frame == null || !megacore$frame.isolatedResident(mob)) original.call(counts, pos, category);
	}

}
