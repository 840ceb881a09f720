/*
 * Connects the Harvest Citadel authored location to the quest system. resolve returns the shared
 * exterior entrance for quests tied to that location. It queues a gateway build when no entrance
 * exists in the level yet, and starts the player's instance once the exterior checks out;
 * isPreparing reports that pending work. The remaining hooks hand off to the instanced dungeon
 * services. Package-level helpers give the encounter service the player's instance level, the gate
 * saved there and the boss anchor.
 */
package com.elneren.megabic.quest;

import com.elneren.megabic.location.BicAuthoredLocations;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestLocationDefinition;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.AuthoredQuestLocationProvider;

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
 * Resolves Harvest Citadel quests to the saved exterior entrance.
 * The instance dimension coordinates remain an internal implementation detail.
 */
public final class HarvestCitadelLocationProvider implements AuthoredQuestLocationProvider {
    public static final ResourceLocation HARVEST_CITADEL =
            BicAuthoredLocations.HARVEST_CITADEL.id();
    public static final ResourceLocation LOCATION_QUEST = ResourceLocation.fromNamespaceAndPath(
            "megabic",
            "missing_watch_19_harvest_citadel");
    public static final ResourceLocation BOSS_QUEST = ResourceLocation.fromNamespaceAndPath(
            "megabic",
            "missing_watch_20_lord_pumpkinhead");
    public static final ResourceLocation ENTRY_QUEST = ResourceLocation.fromNamespaceAndPath(
            "megabic",
            "missing_watch_19_enter_citadel_rift");
    /**
     * The distance along z from the gate to the arena. bossAnchor and the encounter service's
     * arena position both use it.
     */
    public static final int ARENA_OFFSET_Z = 42;

    @Override
    public ResourceLocation id() {
        return HARVEST_CITADEL;
    }

    @Nullable
    @Override
    public QuestTarget resolve(
            ServerLevel level,
            ServerPlayer player,
            QuestDefinition quest,
            BlockPos origin
    ) {
        QuestLocationDefinition location = quest.location();
        // Quests without a location, or tied to another authored location, resolve to null here.
        if (location == null || !HARVEST_CITADEL.equals(location.authoredLocation())) {
            return null;
        }
        QuestTarget entrance = BicExteriorLocations.entrance(level, HARVEST_CITADEL);
        // With no entrance, or one in another dimension, a gateway build is requested within the
        // quest's distance limit. Null is returned until the entrance exists.
        if (entrance == null || !level.dimension().location().equals(entrance.dimension())) {
            InstancedDungeonGatewayBuildService.request(
                    InstancedDungeonType.CITADEL,
                    level,
                    player,
                    quest,
                    origin,
                    location.maxDistanceFromOriginBlocks());
            return null;
        }
        if (!InstancedDungeonGatewayBuildService.ensureCanonicalExterior(
                level,
                InstancedDungeonType.CITADEL,
                entrance)) {
            return null;
        }
        // Starts the player's instance build from here, so it is underway before they reach the
        // rift.
        InstancedDungeonBuildService.ensure(player, InstancedDungeonType.CITADEL);
        return entrance;
    }

    @Override
    public boolean isPreparing(ServerPlayer player, QuestDefinition quest) {
        // True while the overworld exterior is being prepared or a gateway request for this player
        // and quest is queued.
        return BicExteriorLocations.preparing(player.getServer().overworld(), HARVEST_CITADEL)
                || InstancedDungeonGatewayBuildService.isPending(
                InstancedDungeonType.CITADEL,
                player.getUUID(),
                quest.id());
    }

    @Override
    public QuestTarget successorAnchor(
            ServerPlayer player,
            QuestDefinition successor,
            QuestTarget previousTarget
    ) {
        return InstancedDungeonRuntime.successorAnchor(
                player,
                InstancedDungeonType.CITADEL,
                successor,
                previousTarget);
    }

    @Override
    public void clearSavedLocation(
            ServerLevel level,
            ServerPlayer player,
            QuestDefinition quest
    ) {
        // Acts only for citadel quests. It cancels this player's queued gateway request and, if
        // their instance level is loaded, resets their citadel layout there.
        QuestLocationDefinition location = quest.location();
        if (location == null || !HARVEST_CITADEL.equals(location.authoredLocation())) {
            return;
        }
        InstancedDungeonGatewayBuildService.cancel(
                level.getServer(),
                InstancedDungeonType.CITADEL,
                player.getUUID(),
                quest.id());
        ServerLevel instance = InstancedDungeonRuntime.instanceLevel(player);
        if (instance != null) {
            InstancedDungeonBuildService.resetLayout(instance, player.getUUID(), InstancedDungeonType.CITADEL);
        }
    }

    @Override
    public void initializePlayer(ServerPlayer player) {
        InstancedDungeonRuntime.initializePlayer(player, InstancedDungeonType.CITADEL);
    }

    /**
     * The gate of this player's citadel within the given level, which the encounter service reads.
     */
    @Nullable
    static QuestTarget savedGate(ServerLevel level, UUID playerId) {
        return InstancedDungeonRuntime.gateForLevel(
                level,
                playerId,
                InstancedDungeonType.CITADEL);
    }

    @Nullable
    static QuestTarget savedSurfaceGate(ServerLevel level, UUID playerId) {
        return BicExteriorLocations.entrance(level, HARVEST_CITADEL);
    }

    @Nullable
    static ServerLevel targetLevel(ServerPlayer player) {
        return InstancedDungeonRuntime.instanceLevel(player);
    }

    /**
     * Shifts only z: a gate at (10, 70, 100) gives an anchor at (10, 70, 142).
     */
    static QuestTarget bossAnchor(QuestTarget gate) {
        return new QuestTarget(
                gate.dimension(),
                gate.x(),
                gate.y(),
                gate.z() + ARENA_OFFSET_Z);
    }

    /**
     * Maps the quest's location dimension to a loaded level. It returns null when there is no
     * quest, no location, or the level is not loaded.
     */
    @Nullable
    private static ServerLevel targetLevel(ServerPlayer player, @Nullable QuestDefinition active) {
        if (active == null || active.location() == null) {
            return null;
        }
        ResourceKey<Level> key = ResourceKey.create(
                Registries.DIMENSION,
                active.location().dimension());
        return player.getServer().getLevel(key);
    }
}
