/*
 * Every 10 game ticks, rebuilds each online player's waypoint markers for the undefeated bosses of
 * the mine whose clear quest they track. It also remembers, per player UUID, the quest those
 * markers were published under so they can be cleared later. refreshPlayer first registers the
 * mine's return portal endpoint when the player is in the mine's interior dimension. It then
 * filters guidance targets to that mine and level, drops defeated terminals, and places the
 * remaining markers from each boss's spawn point and live body. Each failed condition clears
 * previously published markers.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.quest.PortalEndpointRole;
import com.elneren.megacore.quest.QuestBlockTargetService;
import com.elneren.megacore.quest.QuestPortalEndpointService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.OwnedInstanceRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/** Publishes and clears dynamic quest markers. */
public final class MineQuestTargetService {
	private static final ResourceLocation MARKER_TEXTURE = ResourceLocation.withDefaultNamespace(
			"textures/item/iron_sword.png");
	private static final int MARKER_COLOR = 0xFFF2C14E;
	/**
	 * Maps a player UUID to the quest id that markers were last shown under; clearPublished,
	 * forget and clearRuntimeState remove entries.
	 */
	private static final Map<UUID, ResourceLocation> PUBLISHED = new HashMap<>();

	private MineQuestTargetService() {
	}

	public static void tick(MinecraftServer server) {
		if (server.overworld().getGameTime() % 10L != 0L) {
			return;
		}
		// Fetched once per pass and shared by all players.
		List<MineResidentService.GuidanceTarget> targets = MineResidentService.guidanceTargets(server);
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			refreshPlayer(player, targets);
		}
	}

	static void refreshPlayer(ServerPlayer player, List<MineResidentService.GuidanceTarget> targets) {
		ResourceLocation tracked = QuestProgress.trackedQuestId(player);
		AuthoredMineDefinition activeMine = tracked == null ? null : mineForQuest(tracked);
		// Runs before the clearing checks below, so the return portal endpoint is refreshed even
		// on passes that then hide the markers.
		if (activeMine != null
			&& QuestProgress.status(player, tracked) == QuestStatus.ACTIVE
			&& player.level().dimension().location().equals(activeMine.interiorDimension())) {
			var plan = MinePortalService.plan(player.getServer(), activeMine);
			if (plan != null) {
				QuestPortalEndpointService.materialized(
					player,
					tracked,
					PortalEndpointRole.RETURN,
					ResourceLocation.fromNamespaceAndPath("megamining", "mine_lift_portal"),
					MinePortalService.target(activeMine,
						MinePortalLayout.portal(plan.surface(), plan.facing(), true), true));
			}
		}

		// Markers are hidden when no mine quest is tracked, the quest is not ACTIVE, renewal is
		// pending, or the contract was already earned; the cycle argument here is null.
		if (activeMine == null
			|| QuestProgress.status(player, tracked) != QuestStatus.ACTIVE
			|| MineRenewalService.pending(player.serverLevel(), activeMine)
			|| MineContractHistory.get(player.serverLevel()).earnedPreviousCycle(
				QuestProgress.lifecycleOwner(player, activeMine.clearQuestId()), activeMine, null)) {
			clearPublished(player);
			return;
		}

		// Matches mine and level by identity (==), not equals.
		List<MineResidentService.GuidanceTarget> localTargets = targets.stream()
			.filter(target -> target.mine() == activeMine && target.level() == player.serverLevel())
			.toList();
		// Being in the interior dimension is not enough: the player must also be inside the owned
		// instance bounds found from the return portal anchor.
		if (!insideGuidedMine(player, activeMine)) {
			clearPublished(player);
			return;
		}
		MineResidentData data = MineResidentData.get(player.serverLevel());
		// Keeps authored order and drops targets whose terminal record is DEFEATED.
		List<QuestBlockTargetService.Waypoint> pending = MineQuestTargetPolicy.pending(
			localTargets,
			target -> data.record(target.terminalKey()).state()
				== MineResidentData.ResidentState.DEFEATED)
			.stream()
			.map(target -> waypoint(data, target))
			.toList();
		// When every local boss is defeated, nothing is left to point at.
		if (pending.isEmpty()) {
			clearPublished(player);
			return;
		}

		QuestBlockTargetService.showWaypoints(player, tracked, pending);
		// Recorded after showing, so a later clearPublished knows which quest's markers to remove.
		PUBLISHED.put(player.getUUID(), tracked);
	}

	private static QuestBlockTargetService.Waypoint waypoint(
			MineResidentData data,
			MineResidentService.GuidanceTarget target) {
		// MineBossMarkerPositionPolicy.resolve chooses the final point from the spawn coordinates
		// and the live body, which may be null.
		MineBossMarkerPositionPolicy.MarkerPoint marker =
			MineBossMarkerPositionPolicy.resolve(
				new MineBossMarkerPositionPolicy.MarkerPoint(
					target.spawn().getX(), target.spawn().getY(), target.spawn().getZ()),
				liveBody(data.record(target.terminalKey()), target));
		return QuestBlockTargetService.Waypoint.objectiveMarker(
			target.terminalKey(),
			new QuestTarget(
				target.level().dimension().location(),
				marker.x(), marker.y(), marker.z()),
			MARKER_TEXTURE,
			MARKER_COLOR,
			Component.translatable(
				ExternalMineResidentCatalog.translationKey(target.archetype())));
	}

	private static @Nullable MineBossMarkerPositionPolicy.LiveBody liveBody(
			MineResidentData.ResidentRecord record,
			MineResidentService.GuidanceTarget target) {
		// Only an ALIVE record with a stored entity UUID can produce a live body.
		if (record.state() != MineResidentData.ResidentState.ALIVE
			|| record.entityUuid() == null) {
			return null;
		}
		Entity entity = target.level().getEntity(record.entityUuid());
		// The entity must exist in the target's level, be alive, be bound to this terminal and be
		// the configured body for the archetype; otherwise no live body is passed.
		boolean canonicalAlive = entity != null
			&& entity.isAlive()
			&& MineResidentBinding.matchesTerminal(entity, target.terminalKey())
			&& ExternalMineResidentCatalog.isConfiguredBody(target.archetype(), entity);
		return canonicalAlive
			? new MineBossMarkerPositionPolicy.LiveBody(
				entity.getX(), entity.getY(), entity.getZ(), entity.getBbHeight(), true)
			: null;
	}

	private static boolean insideGuidedMine(ServerPlayer player, AuthoredMineDefinition mine) {
		if (!player.level().dimension().location().equals(mine.interiorDimension())) {
			return false;
		}
		var plan = MinePortalService.plan(player.getServer(), mine);
		if (plan == null) {
			return false;
		}
		QuestTarget anchor = MinePortalService.target(mine,
			MinePortalLayout.portal(plan.surface(), plan.facing(), true), true);
		AABB bounds = OwnedInstanceRegistry.bounds(player.serverLevel(), anchor);
		// Null bounds, meaning no registered instance, count as outside.
		return bounds != null && bounds.contains(player.position());
	}

	private static @Nullable AuthoredMineDefinition mineForQuest(ResourceLocation questId) {
		return AuthoredMineDefinition.ordered().stream()
			.filter(mine -> mine.clearQuestId().equals(questId))
			.findFirst()
			.orElse(null);
	}

	private static void clearPublished(ServerPlayer player) {
		// A clear is sent only if markers were recorded, so repeated calls for the same player do
		// nothing further.
		ResourceLocation previous = PUBLISHED.remove(player.getUUID());
		if (previous != null) {
			QuestBlockTargetService.clear(player, previous);
		}
	}

	public static void forget(UUID playerId) {
		// Drops the entry without sending a clear to the player.
		PUBLISHED.remove(playerId);
	}

	public static void clearRuntimeState() {
		PUBLISHED.clear();
	}
}
