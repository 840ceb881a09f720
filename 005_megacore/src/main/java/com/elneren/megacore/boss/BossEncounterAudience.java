/*
 * Ties boss bars to the boss body they belong to and removes players from a bar once they may no
 * longer see it. bind records the pair and prunes the current viewers; listeners added in register
 * prune again when a body leaves its level, a player changes dimension or logs out, and clear all
 * bindings when the server stops. Bars are weak map keys and bodies are held through
 * WeakReference, so this class keeps neither alive. A viewer qualifies only while in the body's
 * level, with the body present and its phase not terminal. The class only removes viewers, and
 * logs each removal with a reason.
 */
package com.elneren.megacore.boss;

import com.elneren.megacore.MegaCore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Keeps boss bar viewers limited to players who may see the bound encounter. */
public final class BossEncounterAudience {
	/** Boss bars bound through this class, weakly keyed, with the body each one belongs to. */
	private static final Map<ServerBossEvent, WeakReference<LivingEntity>> BARS = new WeakHashMap<>();

	private BossEncounterAudience() {
	}

	static void register() {
		NeoForge.EVENT_BUS.addListener(BossEncounterAudience::leave);
		NeoForge.EVENT_BUS.addListener(BossEncounterAudience::dimensionChanged);
		NeoForge.EVENT_BUS.addListener(BossEncounterAudience::logout);
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> BARS.clear());
	}

	public static boolean mayView(final LivingEntity body, final ServerPlayer viewer) {
		return body.level() == viewer.level() && !body.isRemoved() && !BossEncounterPhases.phase(body).terminal();
	}

	static void bind(final LivingEntity body, final ServerBossEvent bar) {
		var previous = BARS.get(bar);
		// The reference is replaced only when the bar is new or now belongs to a different body.
		if (previous == null || previous.get() != body) BARS.put(bar, new WeakReference<>(body));
		// The viewer list is copied because remove changes the bar's players during the loop.
		for (var viewer : new ArrayList<>(bar.getPlayers())) if (!mayView(body, viewer)) remove(bar, body, viewer, "outside-encounter");
	}

	/**
	 * Body may be null when its reference was cleared; the log then shows null for the encounter,
	 * body and boss dimension.
	 */
	private static void remove(final ServerBossEvent bar, final LivingEntity body, final ServerPlayer viewer, final String reason) {
		bar.removePlayer(viewer);
		MegaCore.LOGGER.info("Boss audience: bar={} encounter={} body={} player={} boss_dimension={} player_dimension={} reason={}",
				bar.getId(), body == null ? null : BossEncounterPhases.encounterId(body), body == null ? null : body.getUUID(),
				viewer.getUUID(), body == null ? null : body.level().dimension().location(),
				viewer.level().dimension().location(), reason);
	}

	/**
	 * Handles both the leaving body and any binding whose body was already collected: all viewers
	 * are removed, then the binding is dropped through the iterator.
	 */
	private static void leave(final EntityLeaveLevelEvent event) {
		if (event.getLevel().isClientSide()) return;
		for (var iterator = BARS.entrySet().iterator(); iterator.hasNext();) {
			var bound = iterator.next();
			var body = bound.getValue().get();
			if (body != null && body != event.getEntity()) continue;
			for (var viewer : new ArrayList<>(bound.getKey().getPlayers()))
				remove(bound.getKey(), body, viewer, "body-left-level");
			iterator.remove();
		}
	}

	private static void removePlayer(final ServerPlayer player, final String reason) {
		// Drops the player from every bound bar they currently watch, whatever the body's state.
		for (var bound : BARS.entrySet()) if (bound.getKey().getPlayers().contains(player))
			remove(bound.getKey(), bound.getValue().get(), player, reason);
	}

	/**
	 * Only bars the player is watching are touched, and only those whose body is gone or that
	 * mayView now rejects; bars in the new dimension keep the player.
	 */
	private static void dimensionChanged(final PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		for (var bound : BARS.entrySet()) {
			var body = bound.getValue().get();
			if (bound.getKey().getPlayers().contains(player) && (body == null || !mayView(body, player)))
				remove(bound.getKey(), body, player, "player-changed-dimension");
		}
	}

	private static void logout(final PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) removePlayer(player, "player-logout");
	}
}
