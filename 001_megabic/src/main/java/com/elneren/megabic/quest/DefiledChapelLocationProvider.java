/*
 * Resolves where the defiled chapel quest location is and builds it. Resolution works from the
 * saved surface entrance: if none exists in the player's dimension, it asks the gateway build
 * service for one and returns nothing until that is done. Once the exterior is confirmed
 * canonical, it makes sure the player's instanced chapel is built. The static helpers serve the
 * encounter service, returning the player's instance level, its gate and the boss anchor.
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

public final class DefiledChapelLocationProvider implements AuthoredQuestLocationProvider {
    public static final ResourceLocation DEFILED_CHAPEL = BicAuthoredLocations.DEFILED_CHAPEL.id();
    public static final ResourceLocation LOCATION_QUEST = ResourceLocation.fromNamespaceAndPath(
        "megacore", "missing_watch_13_defiled_firewell");
    public static final ResourceLocation BOSS_QUEST = ResourceLocation.fromNamespaceAndPath(
        "megacore", "missing_watch_14_missioner");
    public static final ResourceLocation ENTRY_QUEST = ResourceLocation.fromNamespaceAndPath(
        "megacore", "missing_watch_13_enter_chapel_rift");
    /**
     * Distance along +z from the instance gate to the arena; used by bossAnchor and by the
     * encounter service.
     */
    public static final int ARENA_OFFSET_Z = 18;

    @Override
    public ResourceLocation id() {
        return DEFILED_CHAPEL;
    }

    /**
     * Returns null for definitions that are not chapel-bound, while a build has only just been
     * requested, and when the exterior fails the canonical check. Only after the instance build is
     * ensured does it return the surface entrance.
     */
    @Override
    @Nullable
    public QuestTarget resolve(
        ServerLevel level, ServerPlayer player, QuestDefinition definition, BlockPos origin
    ) {
        QuestLocationDefinition location = definition.location();
        if (location == null || !DEFILED_CHAPEL.equals(location.authoredLocation())) return null;
        QuestTarget saved = BicExteriorLocations.entrance(level, DEFILED_CHAPEL);
        // A missing entrance, or one saved for another dimension, both start a gateway build
        // limited by the definition's maximum distance from origin.
        if (saved == null || !level.dimension().location().equals(saved.dimension())) {
            InstancedDungeonGatewayBuildService.request(InstancedDungeonType.CHAPEL, level, player,
                definition, origin, location.maxDistanceFromOriginBlocks());
            return null;
        }
        if (!InstancedDungeonGatewayBuildService.ensureCanonicalExterior(
            level, InstancedDungeonType.CHAPEL, saved)) return null;
        InstancedDungeonBuildService.ensure(player, InstancedDungeonType.CHAPEL);
        return saved;
    }

    /**
     * Reports preparing while the overworld exterior is still being prepared, or while this player
     * has a pending gateway build for this quest id.
     */
    @Override
    public boolean isPreparing(ServerPlayer player, QuestDefinition definition) {
        return BicExteriorLocations.preparing(player.getServer().overworld(), DEFILED_CHAPEL)
            || InstancedDungeonGatewayBuildService.isPending(InstancedDungeonType.CHAPEL,
                player.getUUID(), definition.id());
    }

    @Override
    public QuestTarget successorAnchor(ServerPlayer player, QuestDefinition definition,
            QuestTarget gate) {
        return InstancedDungeonRuntime.successorAnchor(player,
            InstancedDungeonType.CHAPEL, definition, gate);
    }

    /**
     * Does nothing unless the definition is chapel-bound. Otherwise it cancels any pending gateway
     * build for this player and quest, and resets the chapel layout if the player currently has an
     * instance level.
     */
    @Override
    public void clearSavedLocation(ServerLevel level, ServerPlayer player,
            QuestDefinition definition) {
        QuestLocationDefinition location = definition.location();
        if (location == null || !DEFILED_CHAPEL.equals(location.authoredLocation())) return;
        InstancedDungeonGatewayBuildService.cancel(level.getServer(),
            InstancedDungeonType.CHAPEL, player.getUUID(), definition.id());
        ServerLevel instance = InstancedDungeonRuntime.instanceLevel(player);
        if (instance != null) {
            InstancedDungeonBuildService.resetLayout(instance, player.getUUID(),
                InstancedDungeonType.CHAPEL);
        }
    }

    @Override
    public void initializePlayer(ServerPlayer player) {
        InstancedDungeonRuntime.initializePlayer(player, InstancedDungeonType.CHAPEL);
    }

    /**
     * Reads the gate from the player's instance runtime data; the surface variant below reads the
     * shared exterior entrance and does not use playerId.
     */
    @Nullable
    static QuestTarget savedGate(ServerLevel level, UUID playerId) {
        return InstancedDungeonRuntime.gateForLevel(level, playerId, InstancedDungeonType.CHAPEL);
    }

    @Nullable
    static QuestTarget savedSurfaceGate(ServerLevel level, UUID playerId) {
        return BicExteriorLocations.entrance(level, DEFILED_CHAPEL);
    }

    @Nullable
    static ServerLevel targetLevel(ServerPlayer player) {
        return InstancedDungeonRuntime.instanceLevel(player);
    }

    /**
     * Moves only z: a gate at z=100 gives a boss anchor at z=118 in the same dimension.
     */
    static QuestTarget bossAnchor(QuestTarget gate) {
        return new QuestTarget(gate.dimension(), gate.x(), gate.y(), gate.z() + ARENA_OFFSET_Z);
    }

    @Nullable
    private static ServerLevel targetLevel(ServerPlayer player, @Nullable QuestDefinition definition) {
        if (definition == null || definition.location() == null) return null;
        ResourceKey<Level> dimensionKey = ResourceKey.create(
            Registries.DIMENSION, definition.location().dimension());
        return player.getServer().getLevel(dimensionKey);
    }
}
