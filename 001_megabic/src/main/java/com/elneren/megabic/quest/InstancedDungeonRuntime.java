/*
 * Keeps one player's dungeon quest state in step with the world. initializePlayer reads the
 * location, entry and boss quest statuses and resolves the surface level from the location quest's
 * definition. If no surface gate is saved, it clears the active quests' targets and may request a
 * new gateway. Otherwise it confirms the gate exterior, binds the entry endpoint, ensures the
 * private instance, and reports the authored location as ready. The other methods look up a type's
 * saved gate through its location provider, pick the gate for a given level, and choose the anchor
 * a successor quest points to.
 */
package com.elneren.megabic.quest;

import com.elneren.megabic.content.MegaBicContent;
import com.elneren.megacore.quest.PortalEndpointRole;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestPortalEndpointService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestRepository;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Reconciles the player's quest progress with the surface gate and private
 * dungeon instance. Boss targeting is refreshed only while the boss quest is
 * active and not awaiting an NPC turn-in.
 */
final class InstancedDungeonRuntime {
	private InstancedDungeonRuntime() {
	}

	/**
	 * Does nothing unless at least one of the three quests is ACTIVE. It also returns early when
	 * the location quest has no definition or no location, or when its dimension is not loaded on
	 * this server.
	 */
	static void initializePlayer(ServerPlayer player, InstancedDungeonType type) {
		boolean locationActive = QuestProgress.status(player, type.locationQuest()) == QuestStatus.ACTIVE;
		boolean entryActive = QuestProgress.status(player, type.entryQuest()) == QuestStatus.ACTIVE;
		boolean bossActive = QuestProgress.status(player, type.bossQuest()) == QuestStatus.ACTIVE;
		// Read before any gate or instance call below, so whether this pass sets the boss target
		// depends only on the status at entry.
		boolean bossCombatActive = bossActive && !QuestService.isAwaitingNpcTurnIn(player, type.bossQuest());
		if (!locationActive && !entryActive && !bossActive) return;

		QuestDefinition locationDefinition = QuestRepository.get(type.locationQuest()).orElse(null);
		ServerLevel surfaceLevel = surfaceLevel(player, locationDefinition);
		if (locationDefinition == null || locationDefinition.location() == null || surfaceLevel == null) return;

		QuestTarget surface = surfaceTarget(surfaceLevel, player.getUUID(), type);
		if (surface == null) {
			// Only ACTIVE quests lose their target; quests in other statuses are left untouched.
			if (locationActive) QuestProgress.clearTarget(player, type.locationQuest());
			if (entryActive) QuestProgress.clearTarget(player, type.entryQuest());
			// No saved surface gate: restart the gateway search for the tracked
			// location or entry quest.
			ResourceLocation tracked = QuestProgress.trackedQuestId(player);
			if (type.locationQuest().equals(tracked) || type.entryQuest().equals(tracked)) {
				QuestDefinition trackedDefinition = QuestRepository.get(tracked).orElse(null);
				if (trackedDefinition != null && trackedDefinition.location() != null) {
					// The search starts at the player's own position when they stand in the
					// surface level, otherwise at that level's shared spawn. The distance limit
					// comes from the tracked quest's definition, not from the location quest's.
					BlockPos origin = player.serverLevel() == surfaceLevel ? player.blockPosition()
							: surfaceLevel.getSharedSpawnPos();
					InstancedDungeonGatewayBuildService.request(type, surfaceLevel, player, trackedDefinition,
							origin, trackedDefinition.location().maxDistanceFromOriginBlocks());
				}
			}
			return;
		}
		// When the exterior cannot be ensured, this pass binds no endpoint, builds no instance,
		// sets no boss target and sends no ready signal.
		if (!InstancedDungeonGatewayBuildService.ensureCanonicalExterior(surfaceLevel, type, surface)) return;
		// The entry endpoint is bound only once the surface exterior is confirmed.
		QuestPortalEndpointService.materialized(player, type.entryQuest(), PortalEndpointRole.ENTRY,
				MegaBicContent.DUNGEON_RIFT.getId(), surface);
		// Runs once the exterior is confirmed, whichever of the three quests is active.
		InstancedDungeonBuildService.ensure(player, type);
		if (bossCombatActive) {
			// The boss quest is pointed at the surface gate, not at the arena inside the instance.
			QuestProgress.setTarget(player, type.bossQuest(), surface);
			InstancedDungeonBuildService.refreshBossAnchor(player, type);
		}
		QuestService.authoredLocationReady(player, type.authoredLocation(), surface);
	}

	/**
	 * Only the entry quest's successor is moved to the boss target, and it falls back to the
	 * surface gate when the build service returns null. Successors of every other quest get the
	 * surface gate unchanged.
	 */
	static @Nullable QuestTarget successorAnchor(ServerPlayer player, InstancedDungeonType type,
			QuestDefinition definition, QuestTarget surface) {
		if (!type.entryQuest().equals(definition.id())) return surface;
		QuestTarget boss = InstancedDungeonBuildService.bossTarget(player, type, true);
		return boss == null ? surface : boss;
	}

	static @Nullable ServerLevel instanceLevel(ServerPlayer player) {
		return player.getServer().getLevel(InstancedDungeonBuildService.INSTANCE_DIMENSION);
	}

	/**
	 * In the instance dimension the gate is the player's instance origin, which needs the player
	 * online; an offline player yields null. Any other level uses the saved surface gate.
	 */
	static @Nullable QuestTarget gateForLevel(ServerLevel level, UUID playerId, InstancedDungeonType type) {
		if (level.dimension().equals(InstancedDungeonBuildService.INSTANCE_DIMENSION)) {
			ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
			return player == null ? null : InstancedDungeonBuildService.originTarget(player, type, false);
		}
		return surfaceTarget(level, playerId, type);
	}

	static @Nullable QuestTarget surfaceTarget(ServerPlayer player, InstancedDungeonType type) {
		// Always looks in the overworld, whatever dimension the location quest names.
		return surfaceTarget(player.getServer().overworld(), player.getUUID(), type);
	}

	static @Nullable QuestTarget surfaceTarget(ServerLevel level, UUID playerId, InstancedDungeonType type) {
		// Exhaustive switch over all five types, so a new constant needs a case here to compile.
		return switch (type) {
			case HOUND -> HoundSanctuaryLocationProvider.savedSurfaceGate(level, playerId);
			case CHAPEL -> DefiledChapelLocationProvider.savedSurfaceGate(level, playerId);
			case MANOR -> PumpkinManorLocationProvider.savedSurfaceGate(level, playerId);
			case CRYPT -> LifestealerCryptLocationProvider.savedSurfaceGate(level, playerId);
			case CITADEL -> HarvestCitadelLocationProvider.savedSurfaceGate(level, playerId);
		};
	}

	private static @Nullable ServerLevel surfaceLevel(ServerPlayer player, @Nullable QuestDefinition definition) {
		if (definition == null || definition.location() == null) return null;
		// Turns the definition's dimension id into a level key; getLevel returns null when that
		// dimension is not loaded.
		ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, definition.location().dimension());
		return player.getServer().getLevel(dimension);
	}
}
