/*
 * Keeps the appearance-quest site for the current dragon profile planned, and copies that site
 * into the quest targets of online players whose appearance quest is active. Each call to tick
 * advances the encounter-site bookkeeping, but it re-runs evaluate only once per retry interval,
 * tracked in the shared static nextAttemptTick; reset and resetAndStart clear that timer. Both
 * evaluate and requestForActivePlayer go through prepare and then migrateOnlineRoutes. prepare
 * asks for the lair first and requests an encounter site only after the lair is ready. readyAnchor
 * lets callers read the planned site as a block position in a given level.
 */
package com.elneren.megadragons.runtime;

import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.WorldQuestLocationPlanning;
import com.elneren.megadragons.MegaDragons;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public final class DragonEvidencePlanningService {
    /**
     * 200 server ticks between planning attempts, about ten seconds at the normal 20 ticks per
     * second.
     */
    private static final int RETRY_INTERVAL_TICKS = 20 * 10;

    /**
     * Server tick count before which tick skips evaluation; zero lets the next call evaluate at
     * once.
     */
    private static int nextAttemptTick;

    private DragonEvidencePlanningService() {
    }

    public static void register(
            ResourceLocation locationId,
            ResourceLocation questId
    ) {
        DragonRoadEncounterSites.register(locationId, questId);
    }

    static void resetAndStart(MinecraftServer server) {
        nextAttemptTick = 0;
        // Evaluates right away instead of waiting for the first throttled tick.
        evaluate(server);
    }

    static void reset() {
        nextAttemptTick = 0;
        DragonRoadEncounterSites.reset();
    }

    static void tick(MinecraftServer server) {
        // Site bookkeeping runs on every call, before and regardless of the throttle check.
        DragonRoadEncounterSites.tick(server);
        if (server.getTickCount() < nextAttemptTick) {
            return;
        }
        // The next attempt is scheduled before evaluating, so a run at tick 1000 sets the next one
        // to 1200 whatever evaluate does.
        nextAttemptTick = server.getTickCount() + RETRY_INTERVAL_TICKS;
        evaluate(server);
    }

    @Nullable
    static BlockPos readyAnchor(
            ServerLevel level,
            DragonEncounterProfile profile
    ) {
        QuestTarget target = WorldQuestLocationPlanning
                .target(level, profile.appearanceQuest()).orElse(null);
        // Returns null while no site is planned, or when the planned site belongs to a different
        // dimension than the level asked about. Without the dimension check, a caller in another
        // dimension would get coordinates that point somewhere meaningless there.
        if (
                target == null
                || !level.dimension().location().equals(target.dimension())
        ) {
            return null;
        }
        return new BlockPos(target.x(), target.y(), target.z());
    }

    static void requestForActivePlayer(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        DragonEncounterProfile profile = DragonWorldData.get(level)
                .currentProfile();
        // Player-driven path: it uses the player's own level and quest status rather than the
        // DragonQuestActivation check used by evaluate.
        if (profile == null || QuestProgress.status(
                player, profile.appearanceQuest()
        ) != QuestStatus.ACTIVE) {
            return;
        }
        prepare(level, profile);
        migrateOnlineRoutes(level.getServer(), profile);
    }

    private static void evaluate(MinecraftServer server) {
        ServerLevel level = server.overworld();
        DragonEncounterProfile current = DragonWorldData.get(level)
                .currentProfile();
        // Planning runs only for the overworld's current profile, and only while its appearance is
        // active.
        if (current != null
                && DragonQuestActivation.appearanceActive(server, current)) {
            prepare(level, current);
            migrateOnlineRoutes(server, current);
        }
    }

    private static void prepare(
            ServerLevel level,
            @Nullable DragonEncounterProfile profile
    ) {
        if (profile == null) {
            return;
        }
        DragonLairPlanningService.requestProfile(level, profile);
        // The lair must be planned before an encounter site is requested, and once the appearance
        // site is ready no further requests are made.
        if (
                WorldQuestLocationPlanning.isReady(level, profile.lairQuest())
                && !WorldQuestLocationPlanning.isReady(
                        level, profile.appearanceQuest()
                )
        ) {
            DragonRoadEncounterSites.request(level, profile);
        }
    }

    private static void migrateOnlineRoutes(
            MinecraftServer server,
            DragonEncounterProfile profile
    ) {
        // Player targets are left alone while an encounter is already running for this profile.
        if (DragonQuestWorldTargetProviders.encounterActive(
                DragonWorldData.get(server.overworld()), profile
        )) {
            return;
        }
        QuestTarget target = WorldQuestLocationPlanning
                .target(server.overworld(), profile.appearanceQuest())
                .orElse(null);
        if (target == null) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (QuestProgress.status(player, profile.appearanceQuest())
                    != QuestStatus.ACTIVE) {
                continue;
            }
            QuestTarget current = QuestProgress
                    .target(player, profile.appearanceQuest()).orElse(null);
            // Players who already hold this exact target are skipped, so the sync and its marked
            // message are not resent every retry interval.
            if (target.equals(current)) {
                continue;
            }
            QuestProgress.setTarget(
                    player, profile.appearanceQuest(), target
            );
            QuestService.syncAll(
                    player,
                    "@megacore.translate:message.megadragons.evidence."
                            + "marked"
            );
        }
        // Logged on every call that reaches here, even when no player's target changed.
        MegaDragons.LOGGER.debug(
                "Evidence route {} is ready at {} {} {}", profile.id(),
                target.x(), target.y(), target.z()
        );
    }
}
