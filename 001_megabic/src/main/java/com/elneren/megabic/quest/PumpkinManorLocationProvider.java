/*
 * Supplies the authored Pumpkin Manor location to the quest system by delegating to the instanced
 * dungeon services with the MANOR type. resolve returns the player's saved gate once one exists
 * and asks for the exterior and the instance to be built. Otherwise it requests a gateway build
 * and returns null, and isPreparing reports that request while it is pending. clearSavedLocation
 * cancels the request and resets the instance layout. The package-level helpers give
 * PumpkinManorEncounterService and PumpkinRitualEvents the instance level, the saved gate, the
 * layout flag and the boss anchor, which is the gate moved ARENA_OFFSET_Z blocks along Z.
 */
package com.elneren.megabic.quest;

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

public final class PumpkinManorLocationProvider implements AuthoredQuestLocationProvider {
    /**
     * Id of this authored location; resolve and clearSavedLocation act only on definitions whose
     * location names it.
     */
    public static final ResourceLocation PUMPKIN_MANOR = ResourceLocation.fromNamespaceAndPath(
            "megacore",
            "pumpkin_manor"
    );
    public static final ResourceLocation LOCATION_QUEST = ResourceLocation.fromNamespaceAndPath(
            "megabic",
            "missing_watch_15_pumpkin_manor"
    );
    /**
     * Quest whose status drives the encounter gate, the ritual marker and the boss claims.
     */
    public static final ResourceLocation BOSS_QUEST = ResourceLocation.fromNamespaceAndPath(
            "megabic",
            "missing_watch_16_sir_pumpkinhead"
    );
    public static final ResourceLocation ENTRY_QUEST = ResourceLocation.fromNamespaceAndPath(
            "megabic",
            "missing_watch_15_enter_manor_rift"
    );
    /**
     * Distance along +Z from the gate to the ritual pumpkin. Both bossAnchor and the encounter
     * service use it, so changing it moves the restored pumpkin, the break check and the marker
     * together.
     */
    public static final int ARENA_OFFSET_Z = 20;

    @Override
    public ResourceLocation id() {
        return PUMPKIN_MANOR;
    }

    @Override
    public @Nullable QuestTarget resolve(
            ServerLevel overworld,
            ServerPlayer player,
            QuestDefinition definition,
            BlockPos scanOrigin
    ) {
        QuestLocationDefinition location = definition.location();
        // A definition without a location, or one naming another authored location, is not handled
        // here and gets null.
        if (location == null
                || !PUMPKIN_MANOR.equals(location.authoredLocation())) {
            return null;
        }

        QuestTarget saved = savedGate(overworld, player.getUUID());
        // A saved gate counts only if it lies in the given level's dimension.
        if (saved != null && overworld.dimension().location().equals(saved.dimension())) {
            // Each resolve that finds a saved gate asks for both the exterior and the instance to
            // be ensured before returning the gate.
            InstancedDungeonGatewayBuildService.ensureCanonicalExterior(
                    overworld,
                    InstancedDungeonType.MANOR,
                    saved
            );
            InstancedDungeonBuildService.ensure(player, InstancedDungeonType.MANOR);
            return saved;
        }

        // With no saved gate, a gateway build is requested around scanOrigin, limited by the
        // definition's maximum distance, and null is returned; isPreparing reports the request
        // meanwhile.
        InstancedDungeonGatewayBuildService.request(
                InstancedDungeonType.MANOR,
                overworld,
                player,
                definition,
                scanOrigin,
                location.maxDistanceFromOriginBlocks()
        );
        return null;
    }

    @Override
    public boolean isPreparing(
            ServerPlayer player,
            QuestDefinition definition
    ) {
        // Keyed by type, player and quest id, the same key that clearSavedLocation passes to
        // cancel.
        return InstancedDungeonGatewayBuildService.isPending(
                InstancedDungeonType.MANOR,
                player.getUUID(),
                definition.id()
        );
    }

    @Override
    public QuestTarget successorAnchor(
            ServerPlayer player,
            QuestDefinition completedDefinition,
            QuestTarget currentGate
    ) {
        return InstancedDungeonRuntime.successorAnchor(
                player,
                InstancedDungeonType.MANOR,
                completedDefinition,
                currentGate
        );
    }

    @Override
    public void clearSavedLocation(
            ServerLevel overworld,
            ServerPlayer player,
            QuestDefinition definition
    ) {
        QuestLocationDefinition location = definition.location();
        if (location == null
                || !PUMPKIN_MANOR.equals(location.authoredLocation())) {
            return;
        }

        // Cancels any pending gateway build first, then resets the layout in the player's instance
        // when one exists.
        InstancedDungeonGatewayBuildService.cancel(
                overworld.getServer(),
                InstancedDungeonType.MANOR,
                player.getUUID(),
                definition.id()
        );
        ServerLevel instance = InstancedDungeonRuntime.instanceLevel(player);
        if (instance != null) {
            InstancedDungeonBuildService.resetLayout(
                    instance,
                    player.getUUID(),
                    InstancedDungeonType.MANOR
            );
        }
    }

    @Override
    public void initializePlayer(ServerPlayer player) {
        InstancedDungeonRuntime.initializePlayer(
                player,
                InstancedDungeonType.MANOR
        );
    }

    /**
     * The gate is looked up for the level passed in: resolve passes the overworld, while the
     * encounter service passes the instance level and onBlockBreak passes the level where the
     * block broke.
     */
    static @Nullable QuestTarget savedGate(ServerLevel overworld, UUID playerId) {
        return InstancedDungeonRuntime.gateForLevel(
                overworld,
                playerId,
                InstancedDungeonType.MANOR
        );
    }

    static @Nullable QuestTarget savedSurfaceGate(
            ServerLevel overworld,
            UUID playerId
    ) {
        return null;
    }

    /**
     * Reads the per-player MANOR layout flag in the given level; markLayoutCurrent sets the same
     * flag.
     */
    static boolean isLayoutCurrent(
            ServerLevel level,
            UUID playerId,
            QuestTarget source
    ) {
        return InstancedDungeonBuildService.isLayoutCurrent(
                level,
                playerId,
                InstancedDungeonType.MANOR
        );
    }

    static void markLayoutCurrent(
            ServerLevel level,
            UUID playerId,
            QuestTarget source
    ) {
        InstancedDungeonBuildService.markLayoutCurrent(
                level,
                playerId,
                InstancedDungeonType.MANOR
        );
    }

    /**
     * The player's instance level, or null if there is none; the encounter service skips the
     * player on null.
     */
    static @Nullable ServerLevel targetLevel(ServerPlayer player) {
        return InstancedDungeonRuntime.instanceLevel(player);
    }

    /**
     * Keeps the gate's dimension and shifts only Z: a gate at (100, 64, 200) gives an anchor at
     * (100, 64, 220).
     */
    static QuestTarget bossAnchor(QuestTarget gate) {
        return new QuestTarget(
                gate.dimension(),
                gate.x(),
                gate.y(),
                gate.z() + ARENA_OFFSET_Z
        );
    }

    /**
     * Resolves the dimension named in the definition's location on the player's server, and
     * returns null when there is no definition or no location.
     */
    private static @Nullable ServerLevel targetLevel(
            ServerPlayer player,
            @Nullable QuestDefinition definition
    ) {
        if (definition == null || definition.location() == null) {
            return null;
        }

        ResourceKey<Level> dimensionKey = ResourceKey.create(
                Registries.DIMENSION,
                definition.location().dimension()
        );
        return player.getServer().getLevel(dimensionKey);
    }
}
