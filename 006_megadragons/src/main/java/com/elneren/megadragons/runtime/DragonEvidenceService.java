/*
 * Turns a player's arrival at the planned evidence site into a delayed dragon appearance.
 * tickPlayer checks each overworld player. It requires an active quest, no pending prelude for the
 * profile, a waiting phase with no dragon, and a ready site, and it asks the planning service for
 * one otherwise. On arrival, startPrelude records one shared PendingAttack and plays a chime, a
 * cloud burst and a discovery message. tick waits for the stored game time, clears the pending
 * attack and re-checks the same player. It then either starts the appearance or tells the player
 * the prelude was cancelled. Only one prelude can be pending across all players.
 */
package com.elneren.megadragons.runtime;

import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

final class DragonEvidenceService {
    /**
     * 80 game ticks between arrival and the attack.
     */
    private static final int PRELUDE_TICKS = 4 * 20;
    /**
     * 48 blocks squared (2304), measured in 3D from the block centre when the prelude ends. It is
     * wider than the 20-block arrival radius, so the player may wander a little during the
     * prelude.
     */
    private static final int MAX_START_DISTANCE_SQUARED = 48 * 48;
    /**
     * Horizontal-only radius, 400 when squared; height is bounded separately below.
     */
    private static final double ARRIVAL_RADIUS_SQUARED = 20.0D * 20.0D;
    private static final int MAX_ARRIVAL_VERTICAL_DISTANCE = 24;

    /**
     * Single slot shared by every player; the first arrival fills it and reset clears it.
     */
    @Nullable
    private static PendingAttack pending;

    private DragonEvidenceService() {
    }

    static void reset() {
        pending = null;
    }

    private static void startPrelude(
            ServerPlayer player,
            DragonEncounterProfile profile,
            BlockPos siteAnchor
    ) {
        ServerLevel level = player.serverLevel();
        DragonWorldData data = DragonWorldData.get(level);
        if (QuestProgress.status(player, profile.appearanceQuest())
                != QuestStatus.ACTIVE) {
            return;
        }
        if (data.phase() != DragonEncounterPhase.WAITING_FOR_ATTACK
                || data.activeDragon() != null) {
            return;
        }
        // Without a planned lair the prelude does not start, and pending stays empty so a later
        // tick retries once the lair is ready.
        if (DragonLairPlanningService.readyAnchor(level, profile) == null) {
            DragonLairPlanningService.requestCurrent(level);
            return;
        }
        // While another prelude is pending, later arrivals are ignored rather than queued.
        if (pending != null) {
            return;
        }
        // startAt is current game time plus 80. immutable() stores a copy that a mutable position
        // passed in cannot alter later.
        pending = new PendingAttack(
                player.getUUID(),
                profile.rosterIndex(),
                siteAnchor.immutable(),
                level.getGameTime() + PRELUDE_TICKS
        );
        // Effects play four blocks above the anchor.
        BlockPos effectPosition = siteAnchor.above(4);
        level.playSound(
                null,
                effectPosition,
                SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.BLOCKS,
                1.4F,
                0.65F
        );
        level.sendParticles(
                ParticleTypes.CLOUD,
                effectPosition.getX() + 0.5D,
                effectPosition.getY() + 0.5D,
                effectPosition.getZ() + 0.5D,
                18,
                1.2D,
                0.8D,
                1.2D,
                0.02D
        );
        player.displayClientMessage(
                Component.translatable(
                        "message.megadragons.evidence.discovered"
                ),
                false
        );
    }

    static void tickPlayer(ServerPlayer player) {
        // Evidence sites are only checked for players in the overworld.
        if (!player.serverLevel().dimension().equals(Level.OVERWORLD)) {
            return;
        }
        ServerLevel level = player.serverLevel();
        DragonWorldData data = DragonWorldData.get(level);
        DragonEncounterProfile profile = data.currentProfile();
        if (
                profile == null
                || QuestProgress.status(player, profile.appearanceQuest())
                != QuestStatus.ACTIVE
        ) {
            return;
        }
        // Keeps a pending prelude for this profile from being restarted every tick while the
        // player stands in the site.
        if (preparing(profile)) {
            return;
        }
        if (
                data.phase() != DragonEncounterPhase.WAITING_FOR_ATTACK
                || data.activeDragon() != null
        ) {
            return;
        }
        BlockPos siteAnchor = DragonEvidencePlanningService
                .readyAnchor(level, profile);
        if (siteAnchor == null) {
            DragonEvidencePlanningService.requestForActivePlayer(player);
            return;
        }
        if (withinArrivalArea(player, siteAnchor)) {
            startPrelude(player, profile, siteAnchor);
        }
    }

    static void syncAppearanceObjective(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            QuestService.syncAll(player, "");
        }
    }

    static boolean preparing(DragonEncounterProfile profile) {
        // Matches by roster index, so an attack pending for another profile does not count as
        // preparing this one.
        return pending != null
                && pending.rosterIndex() == profile.rosterIndex();
    }

    @Nullable
    static BlockPos preparationAnchor(DragonEncounterProfile profile) {
        return preparing(profile) ? pending.siteAnchor() : null;
    }

    static void tick(MinecraftServer server) {
        // Reads the field once into a local so the later checks all use the same pending record.
        PendingAttack queued = pending;
        if (queued == null) {
            return;
        }
        ServerLevel level = server.overworld();
        if (level.getGameTime() < queued.startAt()) {
            return;
        }

        // The slot is cleared before validation, so a cancelled prelude frees it and the player
        // must arrive again to retry.
        pending = null;
        ServerPlayer player = server.getPlayerList()
                .getPlayer(queued.playerId());
        DragonWorldData data = DragonWorldData.get(level);
        DragonEncounterProfile profile = data.currentProfile();
        // Cancels if the player logged off or left the overworld, the current profile changed, or
        // the phase moved on. It also cancels if the quest is no longer active or the player is
        // more than 48 blocks from the anchor centre.
        if (
                player == null
                || player.serverLevel() != level
                || profile == null
                || profile.rosterIndex() != queued.rosterIndex()
                || data.phase()
                != DragonEncounterPhase.WAITING_FOR_ATTACK
                || QuestProgress.status(player, profile.appearanceQuest())
                != QuestStatus.ACTIVE
                || player.distanceToSqr(
                        queued.siteAnchor().getX() + 0.5D,
                        queued.siteAnchor().getY() + 0.5D,
                        queued.siteAnchor().getZ() + 0.5D
                ) > MAX_START_DISTANCE_SQUARED
        ) {
            // An offline player gets no message; an online one sees it on the action bar because
            // overlay is true.
            if (player != null) {
                player.displayClientMessage(
                        Component.translatable(
                                "message.megadragons.evidence.prelude_cancelled"
                        ),
                        true
                );
            }
            return;
        }
        DragonEventService.startEvidenceAppearance(player);
    }

    private static boolean withinArrivalArea(
            ServerPlayer player,
            BlockPos siteAnchor
    ) {
        // Height is tested first: a player at y 90 with the anchor at y 64 differs by 26, which
        // exceeds 24 and is rejected.
        if (Math.abs(player.getY() - siteAnchor.getY())
                > MAX_ARRIVAL_VERTICAL_DISTANCE) {
            return false;
        }
        // Offsets are from the block centre. A player 12 blocks east and 16 south of that centre
        // gives 144 + 256 = 400, exactly on the edge, which still counts as arrived.
        double x = player.getX() - (siteAnchor.getX() + 0.5D);
        double z = player.getZ() - (siteAnchor.getZ() + 0.5D);
        return x * x + z * z <= ARRIVAL_RADIUS_SQUARED;
    }

    private record PendingAttack(
            UUID playerId,
            int rosterIndex,
            BlockPos siteAnchor,
            long startAt
    ) {
    }
}
