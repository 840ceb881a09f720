/*
 * Plugs the Void Citadel into the quest system's authored-location hooks. Resolution only handles
 * definitions that name the citadel's authored location, and only in the overworld, where it finds
 * the Gateway and starts preparing the private instance. The entry quest hands its successor the
 * instance boss anchor instead of the entrance, and clearing a location removes the Gateway and
 * resets the instance. On player initialization, a player part way through any citadel stage gets
 * the Gateway rebuilt, the instance ensured and boss targets restored.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestLocationDefinition;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.AuthoredQuestLocationProvider;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Bridges the shared Megacataclysm Gateway into the Void Citadel. */
public final class VoidCitadelLocationProvider
        implements AuthoredQuestLocationProvider {

    // ═══════════════════════════════════════════════════════════════════
    //  Registration role
    // ═══════════════════════════════════════════════════════════════════

    @Override
    public ResourceLocation id() {
        // The provider's id comes from the shared authored-location definitions, so both sides
        // refer to the same rift location.
        return CataclysmAuthoredLocationDefinitions.VOID_CITADEL_RIFT.id();
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Location resolution
    // ═══════════════════════════════════════════════════════════════════

    @Nullable
    @Override
    public QuestTarget resolve(
            ServerLevel level,
            ServerPlayer player,
            QuestDefinition definition,
            BlockPos origin
    ) {
        QuestLocationDefinition location = definition.location();
        // Returns null for definitions with no location, for other authored locations and for any
        // dimension but the overworld, so those resolve through some other path.
        if (location == null
                || !VoidCitadelStage.AUTHORED_LOCATION.equals(
                location.authoredLocation()
        )
                || !level.dimension().equals(Level.OVERWORLD)) {
            return null;
        }
        // The `origin` here is only the fallback; a saved Soul Forge Gateway takes priority inside
        // the Gateway service.
        QuestTarget gate = VoidCitadelGatewayService.resolve(
                level,
                player,
                origin
        );
        if (gate != null) {
            // Starts instance preparation as soon as a Gateway exists, so the instance can be
            // ready when the player reaches the portal.
            VoidCitadelInstanceService.ensure(player);
        }
        return gate;
    }

    @Override
    public boolean isPreparing(ServerPlayer player, QuestDefinition definition) {
        // Reports the Gateway service's preparing state for this player, with no check on the
        // definition passed in.
        return VoidCitadelGatewayService.isPreparing(player.getUUID());
    }

    @Override
    public QuestTarget successorAnchor(
            ServerPlayer player,
            QuestDefinition definition,
            QuestTarget entrance
    ) {
        // After the entry quest, the next stage points at the boss inside the instance. Every
        // other stage simply passes the entrance through.
        return VoidCitadelStage.ENTRY_QUEST.equals(definition.id())
                ? VoidCitadelInstanceService.bossAnchor(player)
                : entrance;
    }

    @Override
    public void clearSavedLocation(
            ServerLevel level,
            ServerPlayer player,
            QuestDefinition definition
    ) {
        QuestLocationDefinition location = definition.location();
        // Only definitions bound to the citadel's authored location clear anything. Both the
        // Gateway and the instance state are removed together, so no instance outlives its
        // Gateway.
        if (location != null
                && VoidCitadelStage.AUTHORED_LOCATION.equals(
                location.authoredLocation()
        )) {
            VoidCitadelGatewayService.remove(
                    level,
                    player.getUUID()
            );
            VoidCitadelInstanceService.reset(player);
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Player lifecycle
    // ═══════════════════════════════════════════════════════════════════

    @Override
    public void initializePlayer(ServerPlayer player) {
        // Uses the same three stage checks as the player tick handler. A player with none of them
        // active needs no citadel setup.
        boolean locationActive = QuestProgress.status(
                player,
                VoidCitadelStage.LOCATION_QUEST
        ) == QuestStatus.ACTIVE;
        boolean entryActive = QuestProgress.status(
                player,
                VoidCitadelStage.ENTRY_QUEST
        ) == QuestStatus.ACTIVE;
        boolean bossActive = ActTwoQuestRuntimeState.isFieldActive(
                player,
                VoidCitadelStage.BOSS_QUEST
        );
        if (!locationActive && !entryActive && !bossActive) {
            return;
        }
        ServerLevel overworld = player.getServer().overworld();
        // With no saved Soul Forge Gateway, resolution falls back to the overworld's shared spawn
        // as its origin.
        QuestTarget gate = VoidCitadelGatewayService.resolve(
                overworld,
                player,
                overworld.getSharedSpawnPos()
        );
        if (gate == null) {
            return;
        }
        // Rebuilds the Gateway structure at the resolved target, so the physical portal matches
        // the saved position.
        VoidCitadelGatewayService.ensureGateway(overworld, gate);
        VoidCitadelInstanceService.ensure(player);
        // Only an active boss stage gets its target and hunt anchor set again: the target is the
        // Gateway and the anchor is the boss position inside the instance.
        if (bossActive) {
            QuestProgress.setTarget(
                    player,
                    VoidCitadelStage.BOSS_QUEST,
                    gate
            );
            QuestProgress.setHuntAnchor(
                    player,
                    VoidCitadelStage.BOSS_QUEST,
                    VoidCitadelInstanceService.bossAnchor(player)
            );
        }
        // Tells the quest service the authored location is ready. This is reached only after a
        // Gateway was resolved and the instance ensured.
        QuestService.authoredLocationReady(
                player,
                VoidCitadelStage.AUTHORED_LOCATION,
                gate
        );
    }
}
