/*
 * Registers instance dimensions with two functions: one gives the cell bounds around an anchor,
 * the other gives an entity's arrival point. It uses them to send players who died in an instance
 * back to that arrival point. A death return happens in three steps: onClone writes a marker into
 * the new player's persistent data, respawn or login queues the player, and the post-tick listener
 * teleports queued players and removes the marker. Because the marker lives in persistent data, a
 * player who logs out before the teleport is queued again at next login.
 */
package com.elneren.megacore.quest.api;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.quest.QuestTarget;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Spatially bounds temporary pocket dimensions and returns any player who dies
 * inside one to the instance's arrival point.
 */
public final class OwnedInstanceRegistry {
	/**
	 * cellBounds maps a level and anchor block to that instance's cell. arrival maps the dying
	 * entity to a return block, or to null, which means no return.
	 */
	private record Instance(BiFunction<ServerLevel, BlockPos, AABB> cellBounds, Function<Entity, BlockPos> arrival) {
	}

	/**
	 * Persistent-data key for the marker. It holds a "dimension" string and an "arrival" BlockPos
	 * packed into a long.
	 */
	private static final String PENDING_RETURN = "megacore:instance_death_return";
	/**
	 * Clone runs while data is being copied, so the return is applied on a later
	 * server tick, and only if the queued player is still the one in PlayerList.
	 */
	private static final Map<UUID, ServerPlayer> RETURNS = new HashMap<>();
	/**
	 * putIfAbsent on a ConcurrentHashMap makes the duplicate check in `register` atomic.
	 */
	private static final Map<ResourceLocation, Instance> INSTANCES = new ConcurrentHashMap<>();

	private OwnedInstanceRegistry() {
	}

	public static void registerEvents() {
		// Entry listeners are added here as well, so this single call sets up both classes. Each
		// call adds a fresh set of listeners.
		OwnedInstanceEntry.registerEvents();
		NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
			// A snapshot is taken and the map cleared before restoring, so the map is never
			// changed while it is being iterated.
			List<ServerPlayer> pending = List.copyOf(RETURNS.values());
			RETURNS.clear();
			pending.forEach(OwnedInstanceRegistry::restoreReturn);
		});
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> RETURNS.clear());
		NeoForge.EVENT_BUS.addListener(OwnedInstanceRegistry::onClone);
		NeoForge.EVENT_BUS.addListener(OwnedInstanceRegistry::onRespawn);
		NeoForge.EVENT_BUS.addListener(OwnedInstanceRegistry::onLogin);
	}

	public static void register(
			ResourceLocation dimension,
			BiFunction<ServerLevel, BlockPos, AABB> cellBounds,
			Function<Entity, BlockPos> arrival
	) {
		// The first registration for a dimension is kept, and a second one throws.
		if (INSTANCES.putIfAbsent(dimension, new Instance(cellBounds, arrival)) != null) {
			throw new IllegalStateException("Duplicate owned instance dimension " + dimension);
		}
	}

	public static boolean isInstance(ResourceLocation dimension) {
		return INSTANCES.containsKey(dimension);
	}

	@Nullable
	public static AABB bounds(ServerLevel level, QuestTarget anchor) {
		Instance instance = INSTANCES.get(level.dimension().location());
		// Returns null when the level is not a registered instance. Otherwise the QuestTarget
		// coordinates become the anchor block.
		return instance == null ? null : instance.cellBounds().apply(level, new BlockPos(anchor.x(), anchor.y(), anchor.z()));
	}

	public static AABB gridCell(ServerLevel level, BlockPos position, int spacing) {
		return gridCell(position, spacing, level.getMinBuildHeight(), level.getMaxBuildHeight());
	}

	public static AABB gridCell(BlockPos position, int spacing, int minY, int maxY) {
		if (spacing <= 0 || minY >= maxY) {
			throw new IllegalArgumentException("Invalid instance cell geometry");
		}
		// Snaps to the nearest multiple of spacing. Example: spacing 64 and x = 100 give 1.5625,
		// which rounds to 2, so the centre is 128 and the cell spans 96 to 160.
		int x = (int) Math.round(position.getX() / (double) spacing) * spacing;
		int z = (int) Math.round(position.getZ() / (double) spacing) * spacing;
		double half = spacing / 2.0;
		return new AABB(x - half, minY, z - half, x + half, maxY, z + half);
	}

	private static void onClone(PlayerEvent.Clone event) {
		// Only death clones count; a clone made without a death carries no marker.
		if (!event.isWasDeath() || !(event.getOriginal() instanceof ServerPlayer original)) {
			return;
		}
		// Carry a small return marker across the player entity replacement.
		Instance instance = INSTANCES.get(original.level().dimension().location());
		if (instance == null) {
			return;
		}
		BlockPos arrival = instance.arrival().apply(original);
		// A null arrival skips the marker, so the player respawns normally.
		if (arrival == null) {
			return;
		}
		CompoundTag pending = new CompoundTag();
		pending.putString("dimension", original.level().dimension().location().toString());
		pending.putLong("arrival", arrival.asLong());
		// The marker goes on the new entity because the original one is being replaced.
		event.getEntity().getPersistentData().put(PENDING_RETURN, pending);
	}

	private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			queueReturn(player);
		}
	}

	private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			queueReturn(player);
		}
	}

	private static void queueReturn(ServerPlayer player) {
		// Only players carrying a marker are queued. The map is keyed by UUID, so a later event
		// before the tick replaces the earlier player object.
		if (!player.getPersistentData().contains(PENDING_RETURN)) {
			return;
		}
		RETURNS.put(player.getUUID(), player);
	}

	private static void restoreReturn(ServerPlayer player) {
		// Identity comparison skips a queued object that is no longer the live player, for example
		// after a logout. The marker stays in that player's data.
		if (player.getServer().getPlayerList().getPlayer(player.getUUID()) != player) {
			return;
		}
		CompoundTag pending = player.getPersistentData().getCompound(PENDING_RETURN);
		ResourceLocation dimension = ResourceLocation.tryParse(pending.getString("dimension"));
		// An unparsable id or an unregistered dimension returns early without removing the marker.
		if (dimension == null || !INSTANCES.containsKey(dimension)) {
			return;
		}
		ServerLevel level = player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
		if (level == null) {
			// Leave the return marker intact.
			MegaCore.LOGGER.error("Cannot restore instance respawn for {}: missing dimension {}", player.getUUID(), dimension);
			return;
		}
		BlockPos arrival = BlockPos.of(pending.getLong("arrival"));
		// Loads the arrival chunk before the teleport.
		level.getChunkAt(arrival);
		// Adding 0.5 centres the player on the block. The empty relative set makes every
		// coordinate absolute, and yaw and pitch are reset to 0.
		player.teleportTo(level, arrival.getX() + 0.5, arrival.getY(), arrival.getZ() + 0.5, Set.of(), 0.0f, 0.0f);
		// Clears fall distance built up before the teleport so it does not apply on landing.
		player.fallDistance = 0.0f;
		// The marker is removed only after a successful teleport.
		player.getPersistentData().remove(PENDING_RETURN);
		MegaCore.LOGGER.info("Restored player {} after death to instance {} at {}", player.getUUID(), dimension, arrival);
	}
}
