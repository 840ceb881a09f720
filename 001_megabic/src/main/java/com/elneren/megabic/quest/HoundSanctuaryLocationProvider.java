/*
 * Turns quests set at the hound sanctuary location into a target at that location's overworld
 * entrance. If no entrance exists in the given level yet, it requests a gateway build and returns
 * null; isPreparing reports that wait through the exterior lookup and the pending build. Once the
 * entrance is present and its exterior is confirmed canonical, the owner's hound instance is
 * ensured and the entrance is returned. Clearing a saved location cancels pending gateway work and
 * resets the owner's instance layout. Static helpers expose the saved gates, the instance level
 * and the boss arena position.
 */
package com.elneren.megabic.quest;

import com.elneren.megabic.location.BicAuthoredLocations;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestLocationDefinition;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.AuthoredQuestLocationProvider;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public final class HoundSanctuaryLocationProvider implements AuthoredQuestLocationProvider {
    public static final ResourceLocation HOUND_SANCTUARY = BicAuthoredLocations.HOUND_SANCTUARY.id();
    public static final ResourceLocation LOCATION_QUEST = ResourceLocation.fromNamespaceAndPath(
            "megacore", "missing_watch_11_hound_mound");
    public static final ResourceLocation BOSS_QUEST = ResourceLocation.fromNamespaceAndPath(
            "megacore", "missing_watch_12_dire_hound_leader");
    public static final ResourceLocation ENTRY_QUEST = ResourceLocation.fromNamespaceAndPath(
            "megacore", "missing_watch_11_enter_hound_rift");
    /**
     * Distance along Z from the gate to the boss anchor. For example, a gate at z 100 gives an
     * anchor at z 132 with the same dimension, x and y.
     */
    public static final int ARENA_OFFSET_Z = 32;

    @Override
    public ResourceLocation id() {
        return HOUND_SANCTUARY;
    }

    @Override
    public @Nullable QuestTarget resolve(ServerLevel overworld,
                                         ServerPlayer owner,
                                         QuestDefinition definition,
                                         BlockPos anchor) {
        QuestLocationDefinition location = definition.location();
        // Quests with no location, or with a different authored location, get null here.
        if (location == null || !HOUND_SANCTUARY.equals(location.authoredLocation())) {
            return null;
        }
        QuestTarget gate = BicExteriorLocations.entrance(overworld, HOUND_SANCTUARY);
        // A missing gate, or one recorded for a dimension other than this level, starts a build
        // request bounded by the quest's max distance from origin. It then yields null until a
        // later call finds the gate.
        if (gate == null || !overworld.dimension().location().equals(gate.dimension())) {
            InstancedDungeonGatewayBuildService.request(InstancedDungeonType.HOUND, overworld, owner,
                    definition, anchor, location.maxDistanceFromOriginBlocks());
            return null;
        }
        // No target is given while the exterior at the gate cannot be confirmed canonical.
        if (!InstancedDungeonGatewayBuildService.ensureCanonicalExterior(overworld, InstancedDungeonType.HOUND, gate)) {
            return null;
        }
        // The instance is ensured before the gate is returned, so a resolved target always comes
        // with a requested instance.
        InstancedDungeonBuildService.ensure(owner, InstancedDungeonType.HOUND);
        return gate;
    }

    @Override
    public boolean isPreparing(ServerPlayer owner, QuestDefinition definition) {
        // True while either the exterior lookup is still preparing or a gateway build is pending
        // for this owner and quest id.
        return BicExteriorLocations.preparing(owner.getServer().overworld(), HOUND_SANCTUARY)
                || InstancedDungeonGatewayBuildService.isPending(InstancedDungeonType.HOUND, owner.getUUID(), definition.id());
    }

    @Override
    public QuestTarget successorAnchor(ServerPlayer owner, QuestDefinition definition, QuestTarget resolved) {
        return InstancedDungeonRuntime.successorAnchor(owner, InstancedDungeonType.HOUND, definition, resolved);
    }

    @Override
    public void clearSavedLocation(ServerLevel overworld, ServerPlayer owner, QuestDefinition definition) {
        QuestLocationDefinition location = definition.location();
        // Same guard as resolve, so other quests leave gateway and instance state untouched.
        if (location != null && HOUND_SANCTUARY.equals(location.authoredLocation())) {
            InstancedDungeonGatewayBuildService.cancel(overworld.getServer(), InstancedDungeonType.HOUND,
                    owner.getUUID(), definition.id());
            ServerLevel dimension = InstancedDungeonRuntime.instanceLevel(owner);
            // The layout is reset only when the owner currently has an instance level.
            if (dimension != null) {
                InstancedDungeonBuildService.resetLayout(dimension, owner.getUUID(), InstancedDungeonType.HOUND);
            }
        }
    }

    @Override
    public void initializePlayer(ServerPlayer player) {
        InstancedDungeonRuntime.initializePlayer(player, InstancedDungeonType.HOUND);
    }

    static @Nullable QuestTarget savedGate(ServerLevel level, UUID owner) {
        return InstancedDungeonRuntime.gateForLevel(level, owner, InstancedDungeonType.HOUND);
    }

    static @Nullable QuestTarget savedSurfaceGate(ServerLevel overworld, UUID owner) {
        return BicExteriorLocations.entrance(overworld, HOUND_SANCTUARY);
    }

    static @Nullable ServerLevel targetLevel(ServerPlayer owner) {
        return InstancedDungeonRuntime.instanceLevel(owner);
    }

    /**
     * Keeps the gate's dimension, x and y, and shifts only z by ARENA_OFFSET_Z.
     */
    static QuestTarget bossAnchor(QuestTarget gate) {
        return new QuestTarget(gate.dimension(), gate.x(), gate.y(), gate.z() + ARENA_OFFSET_Z);
    }
}
