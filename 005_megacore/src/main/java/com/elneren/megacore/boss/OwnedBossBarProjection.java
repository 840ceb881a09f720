/*
 * Turns owned boss session snapshots into vanilla ServerBossEvent bars for each server and shows
 * them to the players the audience policy admits. The same viewers are handed on as the boss-music
 * audience. Snapshots arrive through submit. Each tick walks the session list, drops bars for
 * inactive or unpresentable sessions, refreshes the rest, then lets the music projection send.
 * remove disposes a server's instance.
 */
package com.elneren.megacore.boss;

import com.elneren.megacore.MegaCore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

final class OwnedBossBarProjection {
	private static final Map<MinecraftServer, OwnedBossBarProjection> INSTANCES = new WeakHashMap<>();

	private final MinecraftServer server;
	private final Map<UUID, OwnedBossSessionAuthority.Snapshot> snapshots = new HashMap<>();
	private final Map<UUID, ActiveBar> bars = new HashMap<>();
	/**
	 * Failure keys already warned about, so each distinct failure logs once until disposeAll
	 * clears them.
	 */
	private final Set<String> warnedFailures = new HashSet<>();
	private final BossMusicProjection music = new BossMusicProjection();

	private OwnedBossBarProjection(MinecraftServer server) {
		this.server = server;
	}

	static synchronized OwnedBossBarProjection get(MinecraftServer server) {
		return INSTANCES.computeIfAbsent(server, OwnedBossBarProjection::new);
	}

	static synchronized void remove(MinecraftServer server) {
		OwnedBossBarProjection projection = INSTANCES.remove(server);
		if (projection != null) {
			projection.disposeAll();
		}
	}

	void submit(UUID sessionId, OwnedBossSessionAuthority.Snapshot snapshot) {
		snapshots.put(sessionId, snapshot);
	}

	void suspend(UUID sessionId) {
		snapshots.remove(sessionId);
		dispose(sessionId);
	}

	void clearSnapshot(UUID sessionId) {
		snapshots.remove(sessionId);
		dispose(sessionId);
	}

	/**
	 * Also removes the snapshot; for a session with no bar, nothing else happens.
	 */
	void dispose(UUID sessionId) {
		snapshots.remove(sessionId);
		ActiveBar removed = bars.remove(sessionId);
		if (removed != null) {
			removed.event.removeAllPlayers();
			removed.viewers.clear();
		}
	}

	/**
	 * music.begin must come first so each project call adds to a fresh listener set, and
	 * music.finish last, once every session has reported.
	 */
	void tick(List<OwnedBossSessionAuthority.SessionView> sessions) {
		music.begin();
		Set<UUID> activeIds = new HashSet<>();
		for (OwnedBossSessionAuthority.SessionView session : sessions) {
			if (session.state() != OwnedBossSessionAuthority.State.ACTIVE) {
				dispose(session.sessionId());
				continue;
			}
			activeIds.add(session.sessionId());
			project(session);
		}

		// Iterates a copy because dispose removes from bars; sessions missing from the list lose
		// their bar here.
		for (UUID sessionId : new HashSet<>(bars.keySet())) {
			if (!activeIds.contains(sessionId)) {
				dispose(sessionId);
			}
		}
		// Drops snapshots of sessions that were inactive or not listed, even if they were
		// submitted this tick.
		snapshots.keySet().removeIf(sessionId -> !activeIds.contains(sessionId));
		music.finish(server);
	}

	private void project(OwnedBossSessionAuthority.SessionView session) {
		OwnedBossSessionAuthority.Snapshot snapshot = snapshots.get(session.sessionId());
		// Without a visible snapshot or a body, only the bar goes; the snapshot stays for later
		// ticks.
		if (snapshot == null || !snapshot.visible() || session.body() == null) {
			disposeBarOnly(session.sessionId());
			return;
		}
		OwnedBossSessionAuthority.Definition definition = OwnedBossSessionAuthority
				.definition(session.definitionId());
		// An unregistered definition, or one whose audience rejects the subject, denies
		// presentation with one warning per definition id.
		if (definition == null || !OwnedBossAudiencePolicy.subjectCompatible(
				definition.audience(), session.subject())) {
			warnOnce("definition:" + session.definitionId(),
					"Owned boss session {} has no compatible registered definition; "
							+ "presentation is denied", session.sessionId());
			disposeBarOnly(session.sessionId());
			return;
		}
		// The body is looked up by id in its dimension every tick; an unloaded level or a missing,
		// dead or removed entity hides the bar.
		ServerLevel level = server.getLevel(session.body().dimension());
		Entity entity = level == null ? null : level.getEntity(session.body().entityId());
		if (!(entity instanceof LivingEntity body) || !body.isAlive() || body.isRemoved()) {
			disposeBarOnly(session.sessionId());
			return;
		}
		// Combat is observed before the battle check, and encounter bars show only during battle.
		if (definition.bossEncounter()) {
			BossEncounterPhases.observeCombat(body);
			if (!BossEncounterPhases.battle(body)) {
				disposeBarOnly(session.sessionId());
				return;
			}
		}
		// Color, overlay and flags come from the definition only when the bar is created; name and
		// progress are refreshed every tick.
		ActiveBar active = bars.computeIfAbsent(session.sessionId(),
				ignored -> create(definition));
		active.event.setName(snapshot.name());
		active.event.setProgress(snapshot.progress());
		active.event.setVisible(true);
		syncViewers(active, definition, session.subject(), level, body);
		// Music is considered only for encounter definitions, and its audience is exactly this
		// bar's current viewers.
		music.project(session.sessionId(),
				definition.bossEncounter()
						&& BossMusicEligibility.includes(session.definitionId(), snapshot.name()),
				body, active.viewers.values());
	}

	private ActiveBar create(OwnedBossSessionAuthority.Definition definition) {
		var style = definition.style();
		ServerBossEvent event = new ServerBossEvent(Component.empty(), style.color(),
				style.overlay());
		event.setDarkenScreen(style.darkenScreen());
		event.setPlayBossMusic(style.playBossMusic());
		event.setCreateWorldFog(style.createWorldFog());
		return new ActiveBar(event, new HashMap<>());
	}

	/**
	 * Builds the eligible set from all online players, removes viewers who are no longer eligible
	 * or whose ServerPlayer object changed, then adds the missing ones.
	 */
	private void syncViewers(ActiveBar active, OwnedBossSessionAuthority.Definition definition,
			OwnedBossSessionAuthority.AudienceSubject subject, ServerLevel bodyLevel,
			LivingEntity body) {
		Map<UUID, ServerPlayer> eligible = new HashMap<>();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			boolean partyMember = resolvedPartyMember(definition, subject, player);
			// Level identity decides same dimension; players elsewhere get infinite distance and
			// are already denied by the dimension gate.
			boolean allowed = OwnedBossAudiencePolicy.eligible(definition.audience(), subject,
					player.getUUID(), partyMember, player.serverLevel() == bodyLevel,
					player.serverLevel() == bodyLevel
							? player.distanceToSqr(body) : Double.POSITIVE_INFINITY,
					player.isAlive() && !player.isDeadOrDying(), player.isSpectator());
			if (allowed) {
				eligible.put(player.getUUID(), player);
			}
		}

		for (var previous : new HashMap<>(active.viewers).entrySet()) {
			ServerPlayer current = eligible.get(previous.getKey());
			// Compared by identity, so a UUID whose ServerPlayer instance was replaced is removed
			// here and re-added below.
			if (current != previous.getValue()) {
				active.event.removePlayer(previous.getValue());
				active.viewers.remove(previous.getKey());
			}
		}
		for (var current : eligible.entrySet()) {
			if (!active.viewers.containsKey(current.getKey())) {
				active.event.addPlayer(current.getValue());
				active.viewers.put(current.getKey(), current.getValue());
			}
		}
	}

	/**
	 * Only Party subjects can yield membership; a missing or throwing resolver denies it and warns
	 * once per resolver id.
	 */
	private boolean resolvedPartyMember(OwnedBossSessionAuthority.Definition definition,
			OwnedBossSessionAuthority.AudienceSubject subject, ServerPlayer player) {
		if (!(subject instanceof OwnedBossSessionAuthority.AudienceSubject.Party party)) {
			return false;
		}
		OwnedBossSessionAuthority.PartyResolver resolver = OwnedBossSessionAuthority
				.partyResolver(party.resolverId());
		if (resolver == null) {
			warnOnce("resolver:" + party.resolverId(),
					"Owned boss party resolver {} is missing; membership is denied",
					party.resolverId());
			return false;
		}
		try {
			return resolver.isMember(server, party.partyKey(), player);
		} catch (RuntimeException exception) {
			warnOnce("resolver-error:" + party.resolverId(),
					"Owned boss party resolver {} failed; membership is denied",
					party.resolverId());
			return false;
		}
	}

	/**
	 * Unlike dispose, keeps the snapshot so the bar can return once its conditions hold again.
	 */
	private void disposeBarOnly(UUID sessionId) {
		ActiveBar removed = bars.remove(sessionId);
		if (removed != null) {
			removed.event.removeAllPlayers();
			removed.viewers.clear();
		}
	}

	/**
	 * Hides every bar and resets snapshots, warnings and music tracking.
	 */
	private void disposeAll() {
		for (ActiveBar active : bars.values()) {
			active.event.removeAllPlayers();
			active.viewers.clear();
		}
		bars.clear();
		snapshots.clear();
		warnedFailures.clear();
		music.clear();
	}

	private void warnOnce(String key, String message, Object argument) {
		if (warnedFailures.add(key)) {
			MegaCore.LOGGER.warn(message, argument);
		}
	}

	/**
	 * Pairs a vanilla bar with the players it was shown to, keyed by UUID so replaced player
	 * objects can be detected.
	 */
	private static final class ActiveBar {
		private final ServerBossEvent event;
		private final Map<UUID, ServerPlayer> viewers;

		private ActiveBar(ServerBossEvent event, Map<UUID, ServerPlayer> viewers) {
			this.event = event;
			this.viewers = viewers;
		}
	}
}
