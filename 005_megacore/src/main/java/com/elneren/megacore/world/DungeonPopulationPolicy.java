/*
 * Decides whether a mob spawn is blocked. A spawn is blocked when its reason counts as background
 * and the level is a registered dimension, or the position lies inside the structure bounds of a
 * registered authored location in that same dimension. Both registries are static concurrent sets
 * that any thread may add to. Spawner spawns are exempt while a ritual scope for that same level
 * is open on the current thread. preserveResidents separately marks every mob in a box as
 * persistent.
 */
package com.elneren.megacore.world;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationKey;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;

/** Blocks background spawning inside registered dungeon dimensions and authored locations. */
public final class DungeonPopulationPolicy {
	/**
	 * close is narrowed to throw no checked exception, so a try-with-resources block over ritual
	 * needs no catch.
	 */
	@FunctionalInterface public interface Scope extends AutoCloseable { @Override void close(); }

	private static final Set<ResourceLocation> DIMENSIONS = ConcurrentHashMap.newKeySet();
	private static final Set<ResourceLocation> LOCATIONS = ConcurrentHashMap.newKeySet();
	/**
	 * This holds the level whose spawner spawns are exempt, and it is per thread, so a scope
	 * opened on one thread never exempts another.
	 */
	private static final ThreadLocal<ServerLevel> RITUAL = new ThreadLocal<>();

	private DungeonPopulationPolicy() {}

	public static void registerDimension(ResourceLocation dimension) { DIMENSIONS.add(dimension); }
	public static void registerLocation(ResourceLocation location) { LOCATIONS.add(location); }

	public static void preserveResidents(ServerLevel level, AABB bounds) {
		for (Mob mob : level.getEntitiesOfClass(Mob.class, bounds)) mob.setPersistenceRequired();
	}

	public static boolean contains(ServerLevel level, BlockPos position) {
		if (DIMENSIONS.contains(level.dimension().location())) return true;
		// The dimension test comes first, so a null position is still blocked inside a whole
		// registered dimension. Outside those dimensions, a null position can never match a
		// location box.
		if (position == null) return false;
		for (ResourceLocation id : LOCATIONS) {
			// Every registered id is looked up again on each call as a world-singleton key. An
			// absent record, a record from another dimension, or a record without structure bounds
			// is skipped.
			Optional<AuthoredLocationRecord> record = AuthoredLocationAuthority.record(level.getServer(), LocationKey.worldSingleton(id));
			if (record.isPresent() && record.get().dimension().equals(level.dimension().location())
				&& record.get().structureBounds().filter(box -> box.toBoundingBox().isInside(position)).isPresent()) return true;
		}
		return false;
	}

	public static boolean background(MobSpawnType reason) {
		if (reason == null) return false;
		return switch (reason) {
			case NATURAL, CHUNK_GENERATION, SPAWNER, TRIAL_SPAWNER, PATROL, REINFORCEMENT, BREEDING, EVENT -> true;
			default -> false;
		};
	}

	public static boolean blocked(ServerLevel level, BlockPos position, MobSpawnType reason) {
		return background(reason) && contains(level, position)
			&& (reason != MobSpawnType.SPAWNER || RITUAL.get() != level);
	}

	public static Scope ritual(ServerLevel level) {
		ServerLevel previous = RITUAL.get();
		RITUAL.set(level);
		// Closing restores the level that was set before, so nested scopes unwind in order. The
		// outermost close removes the value instead of leaving a stale level on the thread.
		return () -> { if (previous == null) RITUAL.remove(); else RITUAL.set(previous); };
	}
}
