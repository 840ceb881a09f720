/*
 * Changes natural overworld hostile spawning during daylight hours. Spawn checks run the original
 * rule with the sky reported as dark, block light anywhere rejects the spawn, and caves reject
 * block-lit spots at any hour. State passes to the separate skyDarken and spawnCap hooks through
 * thread-local values. These values are set by scope and restored when the returned Scope closes,
 * so callers must use try-with-resources.
 */
package com.elneren.megacore.world;

import com.elneren.megacore.MegaCore;

import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

/**
 * Lets natural hostiles spawn in the overworld by day as if the sky were dark,
 * except where any block light falls, and applies day-specific spawn caps.
 */
public final class DaytimeHostilePolicy {
	public static final int NIGHT_SKY_DARKEN = 11;
	/**
	 * Holds the level whose spawn check is running on this thread, and is null otherwise.
	 */
	private static final ThreadLocal<Level> SPAWN_LIGHT = new ThreadLocal<>();

	/**
	 * close() throws no checked exception, so try-with-resources needs no catch.
	 */
	@FunctionalInterface public interface Scope extends AutoCloseable { @Override void close(); }
	private record Budget(boolean managed, boolean day) {}
	/**
	 * Holds the current thread's spawn-cap context while a budget Scope is open.
	 */
	private static final ThreadLocal<Budget> DAY_BUDGET = new ThreadLocal<>();

	private DaytimeHostilePolicy() {}

	public static void register() {
		NeoForge.EVENT_BUS.addListener((ServerAboutToStartEvent event) -> MegaCore.LOGGER.info(
				"DAYTIME_HOSTILES active dayPercent={} nightCap={} dayCap={} artificialLightProtection=true sunlightIgnition=false",
				Math.round(100.0 * SpawnEcologyConfig.ordinaryChance(true)),
				SpawnEcologyConfig.ordinaryCap(false), SpawnEcologyConfig.ordinaryCap(true)));
	}

	public static boolean daytime(Level level) {
		return !level.isClientSide && level.dimension().equals(Level.OVERWORLD)
				&& daylightTime(level.getDayTime());
	}

	/**
	 * Daylight is ticks 0–12,999 and 23,000–23,999 of each 24,000-tick day. floorMod handles
	 * negative times, for example -1,000 maps to 23,000, which is daylight.
	 */
	public static boolean daylightTime(long time) {
		long clock = Math.floorMod(time, 24_000L);
		return clock < 13_000L || clock >= 23_000L;
	}

	public static boolean affects(MobSpawnType reason, EntityType<?> type) {
		return (reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION)
				&& SpawnEcology.hostile(type);
	}

	/**
	 * Global mob restrictions come first. Cave block light rejects affected spawns at any hour.
	 * Night or unaffected spawns fall back to the original rule. By day, affected spawns with
	 * block light are rejected, and the rest run the original rule while skyDarken reports night.
	 */
	public static boolean check(EntityType<?> type, ServerLevelAccessor level, MobSpawnType reason,
			BlockPos pos, BooleanSupplier original) {
		Level actual = level.getLevel();
		if (WorldMobRestrictions.blocked(type, reason, level.getLevel(), pos)) {
			return false;
		}
		if (affects(reason, type) && SpawnEcology.cave(actual)
				&& level.getBrightness(LightLayer.BLOCK, pos) > 0) {
			return false;
		}
		if (!affects(reason, type) || !daytime(actual)) return original.getAsBoolean();
		if (level.getBrightness(LightLayer.BLOCK, pos) > 0) return false;
		try (Scope ignored = scope(SPAWN_LIGHT, actual)) { return original.getAsBoolean(); }
	}

	/**
	 * Matches by identity, so only the level whose check is running is affected.
	 */
	public static int skyDarken(Level level, int original) {
		return SPAWN_LIGHT.get() == level ? NIGHT_SKY_DARKEN : original;
	}

	/**
	 * The caller must close the Scope, or later cap lookups on this thread would keep using this
	 * budget.
	 */
	public static Scope budget(Level level) {
		return scope(DAY_BUDGET, new Budget(SpawnEcology.managed(level), daytime(level)));
	}

	/**
	 * Without an open budget, or in an unmanaged level, the original cap is returned unchanged.
	 */
	public static int spawnCap(MobCategory category, int original) {
		Budget budget = DAY_BUDGET.get();
		return budget == null || !budget.managed ? original
				: SpawnEcologyConfig.categoryCap(category, budget.day, original);
	}

	public static boolean attempt(float roll) {
		return roll < SpawnEcologyConfig.ordinaryChance(true);
	}

	/**
	 * Restores the previous value on close, so nested scopes unwind correctly. When there was no
	 * previous value, the slot is removed.
	 */
	static <T> Scope scope(ThreadLocal<T> slot, T value) {
		T previous = slot.get(); slot.set(value);
		return () -> { if (previous == null) slot.remove(); else slot.set(previous); };
	}
}
