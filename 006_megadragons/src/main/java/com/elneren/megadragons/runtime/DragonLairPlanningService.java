/*
 * Drives lair-location planning for the current roster dragon in the overworld. It asks the quest
 * location planner for a site and, once one is ready, marks the plan and points active players'
 * lair quests at it. tick and requestCurrent share one static retry tick, so either one holds the
 * other off for 200 ticks. resetAndStart clears that tick and evaluates at once.
 */
package com.elneren.megadragons.runtime;

import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.WorldQuestLocationPlanning;
import com.elneren.megadragons.MegaDragons;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** Plans the current roster dragon's lair location, retrying at a fixed interval. */
final class DragonLairPlanningService {
  private static final int RETRY_INTERVAL_TICKS = 200;
  private static int nextAttemptTick;

  private DragonLairPlanningService() {
  }

  static void resetAndStart(MinecraftServer server) {
    nextAttemptTick = 0;
    evaluate(server);
  }

  static void reset() {
    nextAttemptTick = 0;
  }

  static void tick(MinecraftServer server) {
    if (server.getTickCount() < nextAttemptTick)
      return;
    nextAttemptTick = server.getTickCount() + RETRY_INTERVAL_TICKS;
    evaluate(server);
  }

  static void requestCurrent(ServerLevel level) {
    DragonEncounterProfile profile = DragonWorldData.get(level).currentProfile();
    if (profile == null || level.getServer().getTickCount() < nextAttemptTick)
      return;
    nextAttemptTick = level.getServer().getTickCount() + RETRY_INTERVAL_TICKS;
    requestProfile(level, profile);
  }

  @Nullable
  static BlockPos readyAnchor(ServerLevel level, DragonEncounterProfile profile) {
    QuestTarget target = WorldQuestLocationPlanning.target(level, profile.lairQuest()).orElse(null);
    if (target == null || !level.dimension().location().equals(target.dimension()))
      return null;
    return new BlockPos(target.x(), target.y(), target.z());
  }

  @Nullable
  static BlockPos currentReadyAnchor(ServerLevel level) {
    DragonEncounterProfile profile = DragonWorldData.get(level).currentProfile();
    return profile == null ? null : readyAnchor(level, profile);
  }

  private static void evaluate(MinecraftServer server) {
    ServerLevel level = server.overworld();
    DragonWorldData data = DragonWorldData.get(level);
    DragonEncounterProfile profile = data.currentProfile();
    // Nothing happens without a current profile, after the saga is complete, or when no physical
    // lair is required.
    if (profile == null || data.sagaComplete() || !DragonQuestActivation.physicalLairRequired(server, profile))
      return;
    requestProfile(level, profile);
    QuestTarget target = WorldQuestLocationPlanning.target(level, profile.lairQuest()).orElse(null);
    if (target == null)
      return;
    // Comparing roster indices marks and logs each roster dragon's plan once, while route
    // migration still runs on every evaluation.
    if (data.plannedRosterIndex() != profile.rosterIndex()) {
      data.markCurrentPlanReady();
      MegaDragons.LOGGER.info("Authored lair for dragon {} prepared at {} {} {}",
          profile.id(), target.x(), target.y(), target.z());
    }
    migrateOnlineRoutes(server, profile, target);
  }

  static void requestProfile(ServerLevel level, @Nullable DragonEncounterProfile profile) {
    // Requests that are already ready or have failed are not sent again, so a failed plan stays
    // failed here.
    if (profile == null || !DragonQuestActivation.physicalLairRequired(level.getServer(), profile)
        || WorldQuestLocationPlanning.isReady(level, profile.lairQuest())
        || WorldQuestLocationPlanning.isFailed(level, profile.lairQuest()))
      return;
    WorldQuestLocationPlanning.request(level, profile.lairQuest());
  }

  private static void migrateOnlineRoutes(MinecraftServer server, DragonEncounterProfile profile,
      QuestTarget target) {
    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
      if (QuestProgress.status(player, profile.lairQuest()) != QuestStatus.ACTIVE)
        continue;
      QuestTarget current = QuestProgress.target(player, profile.lairQuest()).orElse(null);
      // A player with no stored target gets one here as well, because target is never null at this
      // point and so is never equal to a null current.
      if (target.equals(current))
        continue;
    QuestProgress.setTarget(player, profile.lairQuest(), target);
    QuestService.syncAll(player, "@megacore.translate:message.megadragons.lair.route_updated");
    }
  }
}
