/*
 * Tracks timed, spatial cinematic scenes keyed by caller-chosen objects, and the server players
 * currently inside any of them. Those players have incoming damage and knockback cancelled.
 * isInCinematic is the single place that recomputes a player's membership: it prunes expired
 * scenes, rewrites the participants map and sends a status packet to the client whenever
 * membership flips. begin, end and the server-tick, respawn and dimension-change listeners all
 * drive their updates through it. Both maps are static and are only touched from server event
 * callbacks.
 */
package com.elneren.megacore.cinematic;

import com.elneren.megacore.network.CinematicStatusPayload;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Spatial cinematic scenes and the server players inside them, who are shielded from damage and knockback. */
public final class CinematicParticipation {
	/**
	 * One scene. end is an absolute game tick. The radius is stored squared so distances can be
	 * compared without a square root. departed is an identity set of players who left the scene's
	 * level; nothing empties it, so once departed a player is excluded for the rest of that
	 * scene's life.
	 */
	private record Scene(
			ServerLevel level,
			Supplier<Vec3> position,
			BooleanSupplier present,
			long end,
			double radiusSquared,
			Set<ServerPlayer> departed) {

		/**
		 * Active while the game time is before end and the caller's presence check holds. For
		 * example, a scene begun at tick 1000 for 200 ticks has end 1200 and is active through
		 * tick 1199.
		 */
		boolean active() {
			return level.getGameTime() < end && present.getAsBoolean();
		}

		boolean includes(ServerPlayer player) {
			// Level identity is compared with ==. The distance bound is inclusive: with a radius
			// of 8 (squared to 64), a player exactly 8 blocks from the scene position counts.
			return !departed.contains(player) && player.isAlive() && !player.isRemoved() && player.level() == level
					&& player.position().distanceToSqr(position.get()) <= radiusSquared;
		}
	}

	/**
	 * Scenes keyed by the caller's object through its equals/hashCode. Calling begin again with an
	 * equal key replaces the earlier scene.
	 */
	private static final Map<Object, Scene> scenes = new HashMap<>();
	/**
	 * Maps each inside player, by identity, to the keys of every scene that contains them. A
	 * player has an entry only while that set is non-empty.
	 */
	private static final Map<ServerPlayer, Set<Object>> participants = new IdentityHashMap<>();
	private CinematicParticipation() {}

	public static void register() {
		var bus = NeoForge.EVENT_BUS;
		// HIGHEST priority makes the cancellation happen before normal-priority listeners. Calling
		// isInCinematic here also refreshes membership and may send a status packet.
		bus.addListener(EventPriority.HIGHEST, (LivingIncomingDamageEvent event) -> {
			if (isInCinematic(event.getEntity())) event.setCanceled(true);
		});
		bus.addListener(EventPriority.HIGHEST, (LivingKnockBackEvent event) -> {
			if (isInCinematic(event.getEntity())) event.setCanceled(true);
		});
		bus.addListener((ServerTickEvent.Post event) -> {
			// The copies below are needed because isInCinematic mutates participants and scenes
			// while the loops run. Known participants are re-checked first so players who walked
			// out get cleared, then every player in each scene's level so newcomers are picked up.
			scenes.values().removeIf(scene -> !scene.active());
			for (ServerPlayer player : List.copyOf(participants.keySet())) isInCinematic(player);
			for (Scene scene : List.copyOf(scenes.values())) {
				for (ServerPlayer player : scene.level.players()) isInCinematic(player);
			}
			participants.values().removeIf(Set::isEmpty);
		});
		bus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> leave(event.getEntity()));
		bus.addListener((PlayerEvent.PlayerRespawnEvent event) -> {
			var player = event.getEntity();
			// The current status is sent explicitly because isInCinematic only sends a packet when
			// membership changes.
			if (player instanceof ServerPlayer serverPlayer) publish(serverPlayer, isInCinematic(serverPlayer));
		});
		bus.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> {
			var player = event.getEntity();
			if (!(player instanceof ServerPlayer serverPlayer)) return;
			participants.remove(serverPlayer);
			// Departure is matched by dimension key, not level instance, because the player
			// already belongs to the new level when this event fires.
			scenes.values().stream().filter(scene -> scene.level.dimension().equals(event.getFrom()))
					.forEach(scene -> scene.departed.add(serverPlayer));
			publish(serverPlayer, false);
			isInCinematic(serverPlayer); // re-enter promptly if the target dimension contains a scene
		});
		bus.addListener((EntityLeaveLevelEvent event) -> leave(event.getEntity()));
		bus.addListener((ServerStoppedEvent event) -> {
			// Clears the static state so nothing carries over to the next server started in the
			// same process.
			scenes.clear();
			participants.clear();
		});
	}

	public static void begin(
			Object key, ServerLevel level, Supplier<Vec3> position, BooleanSupplier present, int ticks,
			double radius) {
		// A null key throws NullPointerException through requireNonNull. The new scene starts with
		// an empty departed set. Every player already in the level is evaluated at once instead of
		// waiting for the next tick.
		if (ticks <= 0 || radius <= 0) {
			throw new IllegalArgumentException("Invalid cinematic bounds");
		}
		scenes.put(Objects.requireNonNull(key), new Scene(
				level, position, present, level.getGameTime() + ticks, radius * radius,
				Collections.newSetFromMap(new IdentityHashMap<>())));
		for (ServerPlayer player : level.players()) isInCinematic(player);
	}

	public static void end(Object key) {
		scenes.remove(key);
		// Former participants are re-evaluated so that anyone left with no scene is removed and
		// told the cinematic ended.
		for (ServerPlayer player : List.copyOf(participants.keySet())) isInCinematic(player);
	}

	public static boolean isInCinematic(Entity entity) {
		if (!(entity instanceof ServerPlayer player)) return false;
		boolean before = participants.containsKey(player);
		Set<Object> active = new HashSet<>();
		for (var iterator = scenes.entrySet().iterator(); iterator.hasNext();) {
			var entry = iterator.next();
			if (!entry.getValue().active()) {
				iterator.remove();
			} else if (entry.getValue().includes(player)) {
				active.add(entry.getKey());
			}
		}
		if (active.isEmpty()) participants.remove(player);
		else participants.put(player, active);
		// A packet goes out only on a transition. For example, a player who was a participant and
		// now matches no scene gets one inactive packet.
		if (before != !active.isEmpty()) publish(player, !active.isEmpty());
		return !active.isEmpty();
	}

	private static void publish(ServerPlayer player, boolean active) {
		// The packet is skipped while the player has no connection. The payload carries the
		// player's current dimension id.
		if (player.connection != null) PacketDistributor.sendToPlayer(player, new CinematicStatusPayload(
				player.level().dimension().location(), active));
	}

	private static void leave(Entity entity) {
		if (!(entity instanceof ServerPlayer player)) return;
		participants.remove(player);
		// Departure applies only to scenes in the level the player is leaving.
		scenes.values().stream().filter(scene -> scene.level == player.level())
				.forEach(scene -> scene.departed.add(player));
		publish(player, false);
	}
}
