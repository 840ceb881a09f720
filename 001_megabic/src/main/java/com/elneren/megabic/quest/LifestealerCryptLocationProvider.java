/*
 * Resolves the quest target for the Lifestealer crypt location and exposes static helpers that the
 * encounter and ritual code use to find a player's instance level, their saved gate and the boss
 * anchor. resolve returns the saved surface entrance when it lies in the target dimension and its
 * exterior can be made canonical. In that case it also makes sure the player's crypt instance is
 * built. Otherwise it requests a gateway build and returns null, and isPreparing reports that
 * pending work. Clearing a saved location, finding successor anchors and setting up a player are
 * delegated to the instanced dungeon services with the CRYPT type.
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

public final class LifestealerCryptLocationProvider implements AuthoredQuestLocationProvider {
    /**
     * Provider key; resolve and clearSavedLocation only act on definitions whose authored location
     * equals this id.
     */
    public static final ResourceLocation LIFESTEALER_CRYPT =
            BicAuthoredLocations.LIFESTEALER_CRYPT.id();
    public static final ResourceLocation LOCATION_QUEST =
            ResourceLocation.fromNamespaceAndPath("megabic", "missing_watch_17_lifestealer_crypt");
    /**
     * The boss quest whose status drives the arena wall, the ritual skull and the boss claiming in
     * the encounter and ritual code.
     */
    public static final ResourceLocation BOSS_QUEST =
            ResourceLocation.fromNamespaceAndPath("megabic", "missing_watch_18_lifestealer");
    public static final ResourceLocation ENTRY_QUEST =
            ResourceLocation.fromNamespaceAndPath("megabic", "missing_watch_17_enter_crypt_rift");

    /**
     * The ritual and boss anchor sit 15 blocks below the gate and 52 blocks further along +z; the
     * encounter and ritual code apply these same offsets.
     */
    public static final int ARENA_OFFSET_Y = -15;
    public static final int ARENA_OFFSET_Z = 52;

    @Override
    public ResourceLocation id() {
        return LIFESTEALER_CRYPT;
    }

    @Override
    @Nullable
    public QuestTarget resolve(
            ServerLevel targetLevel,
            ServerPlayer player,
            QuestDefinition definition,
            BlockPos origin
    ) {
        QuestLocationDefinition location = definition.location();
        // Definitions without a location, or with a different authored location, yield no target
        // from this provider.
        if (location == null || !LIFESTEALER_CRYPT.equals(location.authoredLocation())) {
            return null;
        }
        QuestTarget saved =
                BicExteriorLocations.entrance(targetLevel, LIFESTEALER_CRYPT);
        // A saved entrance is only reused when it lies in the dimension being resolved.
        if (saved != null && targetLevel.dimension().location().equals(saved.dimension())) {
            // If the exterior cannot be brought into its canonical form, there is no target for
            // this call and no new build is requested.
            if (!InstancedDungeonGatewayBuildService.ensureCanonicalExterior(
                    targetLevel,
                    InstancedDungeonType.CRYPT,
                    saved
            )) {
                return null;
            }
            // The player's crypt instance is ensured before the surface entrance is handed back as
            // the target.
            InstancedDungeonBuildService.ensure(
                    player,
                    InstancedDungeonType.CRYPT
            );
            return saved;
        }
        // With no usable saved entrance, a gateway build is requested within the definition's
        // maximum distance from origin; null is returned because the result is not available yet.
        InstancedDungeonGatewayBuildService.request(
                InstancedDungeonType.CRYPT,
                targetLevel,
                player,
                definition,
                origin,
                location.maxDistanceFromOriginBlocks()
        );
        return null;
    }

    @Override
    public boolean isPreparing(ServerPlayer player, QuestDefinition definition) {
        return BicExteriorLocations.preparing(
                player.getServer().overworld(),
                LIFESTEALER_CRYPT
        ) || InstancedDungeonGatewayBuildService.isPending(
                InstancedDungeonType.CRYPT,
                player.getUUID(),
                definition.id()
        );
    }

    @Override
    public QuestTarget successorAnchor(
            ServerPlayer player,
            QuestDefinition definition,
            QuestTarget gate
    ) {
        return InstancedDungeonRuntime.successorAnchor(
                player,
                InstancedDungeonType.CRYPT,
                definition,
                gate
        );
    }

    @Override
    public void clearSavedLocation(
            ServerLevel targetLevel,
            ServerPlayer player,
            QuestDefinition definition
    ) {
        QuestLocationDefinition location = definition.location();
        if (location == null || !LIFESTEALER_CRYPT.equals(location.authoredLocation())) {
            return;
        }
        InstancedDungeonGatewayBuildService.cancel(
                targetLevel.getServer(),
                InstancedDungeonType.CRYPT,
                player.getUUID(),
                definition.id()
        );
        ServerLevel instance = InstancedDungeonRuntime.instanceLevel(player);
        if (instance != null) {
            InstancedDungeonBuildService.resetLayout(
                    instance,
                    player.getUUID(),
                    InstancedDungeonType.CRYPT
            );
        }
    }

    @Override
    public void initializePlayer(ServerPlayer player) {
        InstancedDungeonRuntime.initializePlayer(
                player,
                InstancedDungeonType.CRYPT
        );
    }

    @Nullable
    static QuestTarget savedGate(ServerLevel level, UUID playerId) {
        return InstancedDungeonRuntime.gateForLevel(
                level,
                playerId,
                InstancedDungeonType.CRYPT
        );
    }

    @Nullable
    static QuestTarget savedSurfaceGate(ServerLevel level, UUID playerId) {
        return BicExteriorLocations.entrance(
                level,
                LIFESTEALER_CRYPT
        );
    }

    @Nullable
    static ServerLevel targetLevel(ServerPlayer player) {
        return InstancedDungeonRuntime.instanceLevel(player);
    }

    /**
     * Applies the arena offsets without flooring: a gate at (100, 70, 200) gives an anchor at
     * (100, 55, 252) in the same dimension.
     */
    static QuestTarget bossAnchor(QuestTarget gate) {
        return new QuestTarget(
                gate.dimension(),
                gate.x(),
                gate.y() + ARENA_OFFSET_Y,
                gate.z() + ARENA_OFFSET_Z
        );
    }

    @Nullable
    private static ServerLevel targetLevel(
            ServerPlayer player,
            @Nullable QuestDefinition definition
    ) {
        if (definition == null || definition.location() == null) {
            return null;
        }
        ResourceKey<Level> dimensionKey =
                ResourceKey.create(
                        Registries.DIMENSION,
                        definition.location().dimension()
                );
        return player.getServer().getLevel(dimensionKey);
    }
}
