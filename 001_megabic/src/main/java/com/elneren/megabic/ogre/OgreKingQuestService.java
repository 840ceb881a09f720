/*
 * Runs the ogre king branch of the road quest against one shared kingdom record held in
 * OgreKingdomData. Every 10 server ticks it applies the one-time treaty effects and reconciles
 * each online player's quest stages with the saved outcome. Dialogue choices, king death, attacks
 * on fort ogres and container access are the entry points. Each gathers nearby branch-relevant
 * players as participants, moves the saved outcome, and then, where the outcome is final,
 * reconciles participants at once so their quest triggers fire without waiting for a tick. Fort
 * membership is a horizontal radius test around the authored location's primary anchor in the
 * overworld; with no anchor, no position counts as inside.
 */
package com.elneren.megabic.ogre;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.quest.QuestLifecycleState;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

final class OgreKingQuestService {
  /**
   * Compared squared against horizontal distance, so the fort is a vertical cylinder: 112 blocks
   * gives a limit of 12544.
   */
  private static final double FORT_RADIUS = 112.0D;
  private static final double INNER_COURT_RADIUS = 72.0D;
  /**
   * Added to the current game time when the treaty is applied, pushing the fort patrol back by
   * this many ticks.
   */
  private static final long TREATY_PATROL_DELAY_TICKS = 24_000L;
  /**
   * Capped by the current anger in applyTreatyPolicyIfNeeded, so an anger of 12 is reduced by 12,
   * not 20.
   */
  private static final int TREATY_ANGER_REDUCTION = 20;
  /**
   * A player belongs to the branch if any of these six quests is active, was ever completed, or is
   * available to start.
   */
  private static final List<ResourceLocation> BRANCH = List.of(
      OgreRoadIntroIds.ROYAL_TOLL,
      OgreRoadIntroIds.ROAD_UNDER_SEAL,
      OgreRoadIntroIds.BEHIND_OGRE_WALL,
      OgreRoadIntroIds.ROYAL_DEFENCE,
      OgreRoadIntroIds.PRICE_OF_THRONE,
      OgreRoadIntroIds.AFTER_CROWN);

  private OgreKingQuestService() {
  }

  /**
   * Only the trial guidance is reset; the kingdom outcome lives in saved data and is kept.
   */
  static void reset(MinecraftServer server) {
    OgreRoyalTrialGuidanceService.reset();
  }

  static void tick(MinecraftServer server) {
    // Reconcile only every 10 server ticks.
    if (Math.floorMod(server.getTickCount(), 10) != 0) {
      return;
    }
    // Runs first and returns at once unless the outcome is TREATY and the policy flag is still
    // unset, so its effects land once per saved world.
    applyTreatyPolicyIfNeeded(server.overworld());
    server.getPlayerList().getPlayers().forEach(OgreKingQuestService::reconcilePlayer);
  }

  /**
   * Talking to the king needs all of: a real king inside the fort, no outcome chosen yet,
   * PRICE_OF_THRONE active for this player, finished royal trials, and an unbroken parley for this
   * player.
   */
  static boolean canInteractWithKing(ServerPlayer player, Entity king) {
    if (!KingsAndMonstersAdapter.isKing(king) || !insideFort(king.level(), king.blockPosition())) {
      return false;
    }
    OgreKingdomData data = OgreKingdomData.get(player.serverLevel());
    return data.outcome() == OgreKingdomData.Outcome.UNDECIDED
        && QuestProgress.status(player, OgreRoadIntroIds.PRICE_OF_THRONE) == QuestStatus.ACTIVE
        && KingsAndMonstersAdapter.royalTrialsComplete(king)
        && OgreRoadIntroState.fortParleyIntact(player);
  }

  /**
   * True when any online player could talk to this king, so the cost grows with the player count.
   */
  static boolean isDialogueKing(Entity king) {
    if (!KingsAndMonstersAdapter.isKing(king) || !(king.level() instanceof ServerLevel level)) {
      return false;
    }
    return level.getServer().getPlayerList().getPlayers().stream()
        .anyMatch(player -> canInteractWithKing(player, king));
  }

  /**
   * Participants near the fort are added before the transition, so they share the treaty even if
   * they never spoke. If an outcome was already chosen, the call returns false. TREATY is
   * terminal, so reconciling participants lets RESOLVED_THRONE fire for everyone online at once.
   */
  static boolean chooseTreaty(ServerPlayer player) {
    Entity king = findKing(player.serverLevel());
    if (king == null || !canInteractWithKing(player, king)) {
      return false;
    }
    OgreKingdomData data = OgreKingdomData.get(player.serverLevel());
    addNearbyParticipants(player.serverLevel(), data);
    if (!data.chooseTreaty(player.getUUID())) {
      return false;
    }
    calm(king);
    applyTreatyPolicyIfNeeded(player.serverLevel());
    reconcileParticipants(player.getServer(), data.participants());
    return true;
  }

  /**
   * CHALLENGE is not terminal, so no reconciliation runs here; the king just turns on the chooser.
   */
  static boolean chooseChallenge(ServerPlayer player) {
    Entity king = findKing(player.serverLevel());
    if (king == null || !canInteractWithKing(player, king)) {
      return false;
    }
    OgreKingdomData data = OgreKingdomData.get(player.serverLevel());
    addNearbyParticipants(player.serverLevel(), data);
    if (!data.chooseChallenge(player.getUUID())) {
      return false;
    }
    if (king instanceof Mob mob) {
      mob.setTarget(player);
      mob.setAggressive(true);
    }
    return true;
  }

  /**
   * The container victory step runs for any king death inside the fort, whatever the outcome. The
   * killer may be null; markUsurped then falls back to the decider or the first participant.
   * Participants are reconciled only when the outcome actually became USURPED.
   */
  static void onKingDeath(@Nullable ServerPlayer killer, Entity king) {
    if (!KingsAndMonstersAdapter.isKing(king)
        || !(king.level() instanceof ServerLevel level)
        || !insideFort(level, king.blockPosition())) {
      return;
    }
    OgreContainerPolicy.victory(level);
    OgreKingdomData data = OgreKingdomData.get(level);
    addNearbyParticipants(level, data);
    if (data.markUsurped(killer == null ? null : killer.getUUID())) {
      reconcileParticipants(level.getServer(), data.participants());
    }
  }

  /**
   * Only the king or a fort resident standing inside the fort can grant parley, and only while
   * this player's parley is intact; the rest is decided by the encounter policy from the saved
   * outcome.
   */
  static boolean hasParley(ServerPlayer player, Entity ogre) {
    if (!insideFort(ogre.level(), ogre.blockPosition())
        || !(KingsAndMonstersAdapter.isKing(ogre) || KingsAndMonstersAdapter.isFortResident(ogre))
        || !OgreRoadIntroState.fortParleyIntact(player)) {
      return false;
    }
    OgreKingdomData data = OgreKingdomData.get(player.serverLevel());
    return OgreKingEncounterPolicy.hasParley(
        data.outcome(),
        data.isParticipant(player.getUUID()),
        branchRelevant(player),
        KingsAndMonstersAdapter.isKing(ogre));
  }

  /**
   * Returns true only when the victim is the king and the policy protects it. Attacks on residents
   * can still escalate the outcome but return false.
   */
  static boolean onProtectedAttack(ServerPlayer player, Entity victim) {
    if (!insideFort(victim.level(), victim.blockPosition())
        || !(KingsAndMonstersAdapter.isKing(victim) || KingsAndMonstersAdapter.isFortResident(victim))) {
      return false;
    }
    OgreKingdomData data = OgreKingdomData.get(player.serverLevel());
    if (!ownedEncounterApplies(player, data)) {
      // For players outside the owned encounter, the result is just whether the victim is the
      // king.
      return KingsAndMonstersAdapter.isKing(victim);
    }
    // During CHALLENGE, a hit on the king returns here, so it neither turns the outcome into
    // ASSAULTED nor breaks parley. Hits on residents fall through.
    if (data.outcome() == OgreKingdomData.Outcome.CHALLENGE && KingsAndMonstersAdapter.isKing(victim)) {
      return false;
    }
    // assault changes only UNDECIDED or CHALLENGE. Under TREATY or USURPED, this player's own
    // parley is broken instead, and the hostile message appears only when one of the two actually
    // changed something.
    boolean changed = data.assault(player.getUUID());
    if (!changed
        && (data.outcome() == OgreKingdomData.Outcome.TREATY
            || data.outcome() == OgreKingdomData.Outcome.USURPED)) {
      changed = OgreRoadIntroState.breakFortParley(player);
    }
    if (changed) {
      player.displayClientMessage(Component.translatable("message.megabic.ogre.fort_hostile"), false);
    }
    return KingsAndMonstersAdapter.isKing(victim) && OgreKingEncounterPolicy.protectsKing(
        data.outcome(),
        data.isParticipant(player.getUUID()),
        branchRelevant(player),
        KingsAndMonstersAdapter.royalTrialsComplete(victim));
  }

  /**
   * Uses the same escalation as attacks and returns whether anything changed.
   */
  static boolean recordTheft(ServerPlayer player, BlockPos position) {
    if (!insideFort(player.serverLevel(), position)) {
      return false;
    }
    OgreKingdomData data = OgreKingdomData.get(player.serverLevel());
    if (!ownedEncounterApplies(player, data)) {
      return false;
    }
    boolean changed = data.assault(player.getUUID());
    if (!changed
        && (data.outcome() == OgreKingdomData.Outcome.TREATY
            || data.outcome() == OgreKingdomData.Outcome.USURPED)) {
      changed = OgreRoadIntroState.breakFortParley(player);
    }
    if (changed) {
      player.displayClientMessage(Component.translatable("message.megabic.ogre.fort_hostile"), false);
    }
    return changed;
  }

  /**
   * Positions outside the fort are always allowed. A sealed fort container counts as theft before
   * access is denied.
   */
  static boolean canOpenFortContainer(ServerPlayer player, BlockPos position) {
    if (!insideFort(player.serverLevel(), position)) {
      return true;
    }
    OgreKingdomData data = OgreKingdomData.get(player.serverLevel());
    if (OgreKingEncounterPolicy.storageAllowed(data.outcome())) {
      return true;
    }
    recordTheft(player, position);
    player.displayClientMessage(Component.translatable("message.megabic.ogre.fort_storage_sealed"), false);
    return false;
  }

  /**
   * Unlike the private overload, no dimension check is made here.
   */
  static boolean insideFort(MinecraftServer server, BlockPos position) {
    BlockPos center = fortAnchor(server, LocationAnchorRole.PRIMARY);
    return center != null && horizontalDistanceSquared(center, position) <= FORT_RADIUS * FORT_RADIUS;
  }

  // The fort lives in the overworld, where the treaty policy is also applied.
  private static boolean insideFort(Level level, BlockPos position) {
    return level.dimension() == Level.OVERWORLD && insideFort(level.getServer(), position);
  }

  /**
   * Once a king id is remembered, only that entity is accepted. If it is unloaded or dead, null is
   * returned without a new search. Without an id, the first living king in a box reaching 112
   * blocks sideways and 48 blocks up and down from the anchor is remembered.
   */
  static Entity findKing(ServerLevel level) {
    BlockPos center = fortAnchor(level.getServer(), LocationAnchorRole.PRIMARY);
    if (center == null) {
      return null;
    }
    OgreKingdomData data = OgreKingdomData.get(level);
    UUID kingId = data.kingId();
    if (kingId != null) {
      Entity exact = level.getEntity(kingId);
      if (exact == null) {
        return null;
      }
      return exact.isAlive() && KingsAndMonstersAdapter.isKing(exact) ? exact : null;
    }
    AABB search = new AABB(center).inflate(FORT_RADIUS, 48.0D, FORT_RADIUS);
    Entity discovered = level.getEntities((Entity) null, search, KingsAndMonstersAdapter::isKing).stream()
        .filter(Entity::isAlive)
        .findFirst()
        .orElse(null);
    if (discovered != null) {
      data.rememberKing(discovered);
    }
    return discovered;
  }

  /**
   * The king is resolved and remembered first, so target binding and the interaction check below
   * use the same entity.
   */
  private static void reconcilePlayer(ServerPlayer player) {
    OgreKingdomData data = OgreKingdomData.get(player.serverLevel());
    Entity canonicalKing = findKing(player.serverLevel());
    if (canonicalKing != null) data.rememberKing(canonicalKing);
    // Participants get their outcome stages wherever they stand, even outside the fort.
    if (data.isParticipant(player.getUUID()) && data.terminal()) {
      completeOutcomeStages(player);
    }
    OgreRoyalTrialGuidanceService.refresh(player);
    // Points the PRICE_OF_THRONE target at the live king's current position while the player may
    // still talk to it.
    if (QuestProgress.status(player, OgreRoadIntroIds.PRICE_OF_THRONE) == QuestStatus.ACTIVE
        && canonicalKing != null && canInteractWithKing(player, canonicalKing)) {
      BlockPos position = canonicalKing.blockPosition();
      QuestProgress.bindTargetEntity(
          player,
          OgreRoadIntroIds.PRICE_OF_THRONE,
          canonicalKing.getUUID(),
          BuiltInRegistries.ENTITY_TYPE.getKey(canonicalKing.getType()),
          new QuestTarget(
              canonicalKing.level().dimension().location(),
              position.getX(),
              position.getY(),
              position.getZ()));
    }
    BlockPos center = fortAnchor(player.getServer(), LocationAnchorRole.PRIMARY);
    // The remaining steps apply only to branch-relevant players standing inside the fort, who
    // become participants.
    if (center == null || !insideFort(player.serverLevel(), player.blockPosition()) || !branchRelevant(player)) {
      return;
    }
    data.addParticipant(player.getUUID());
    // Inner court radius 72 gives a squared limit of 5184; a player 60 blocks east and 40 south
    // (3600 + 1600 = 5200) is in the fort but not the court.
    if (QuestProgress.status(player, OgreRoadIntroIds.BEHIND_OGRE_WALL) == QuestStatus.ACTIVE
        && horizontalDistanceSquared(center, player.blockPosition())
            <= INNER_COURT_RADIUS * INNER_COURT_RADIUS) {
      QuestService.onExternalTrigger(player, OgreRoadIntroIds.ENTERED_KINGS_FORT);
    }
    if (data.terminal()) completeOutcomeStages(player);
  }

  /**
   * Both checks run in one call, so if resolving the throne leaves AFTER_CROWN active, its trigger
   * can fire in the same pass. The continuity step runs only when the trigger reports completion
   * and the quest now reads COMPLETED.
   */
  private static void completeOutcomeStages(ServerPlayer player) {
    if (QuestProgress.status(player, OgreRoadIntroIds.PRICE_OF_THRONE) == QuestStatus.ACTIVE) {
      QuestService.onExternalTrigger(player, OgreRoadIntroIds.RESOLVED_THRONE);
    }
    if (QuestProgress.status(player, OgreRoadIntroIds.AFTER_CROWN) == QuestStatus.ACTIVE) {
      boolean completed = QuestService.onExternalTrigger(
          player,
          OgreRoadIntroIds.ACKNOWLEDGED_OGRE_FATE);
      if (completed
          && QuestProgress.status(player, OgreRoadIntroIds.AFTER_CROWN)
              == QuestStatus.COMPLETED) {
        OgreQuestContinuityService.onTerminalCompletion(player);
      }
    }
  }

  /**
   * Offline participants map to null and are skipped; they catch up on the tick reconcile after
   * rejoining.
   */
  private static void reconcileParticipants(MinecraftServer server, Set<UUID> participants) {
    participants.stream()
        .map(server.getPlayerList()::getPlayer)
        .filter(Objects::nonNull)
        .forEach(OgreKingQuestService::reconcilePlayer);
  }

  /**
   * No anchor means no one is added. Otherwise every branch-relevant player within the fort radius
   * of the anchor joins.
   */
  private static void addNearbyParticipants(ServerLevel level, OgreKingdomData data) {
    BlockPos center = fortAnchor(level.getServer(), LocationAnchorRole.PRIMARY);
    if (center == null) {
      return;
    }
    level.players().stream()
        .filter(OgreKingQuestService::branchRelevant)
        .filter(player -> horizontalDistanceSquared(center, player.blockPosition())
            <= FORT_RADIUS * FORT_RADIUS)
        .forEach(player -> data.addParticipant(player.getUUID()));
  }

  private static boolean branchRelevant(ServerPlayer player) {
    return BRANCH.stream().anyMatch(questId -> QuestProgress.status(player, questId) == QuestStatus.ACTIVE
        || QuestProgress.everCompleted(player, questId)
        || QuestService.lifecycleState(player, questId) == QuestLifecycleState.AVAILABLE);
  }

  /**
   * Adds the player as a participant when the encounter applies and they are branch-relevant, so
   * later outcome stages reach them.
   */
  private static boolean ownedEncounterApplies(ServerPlayer player, OgreKingdomData data) {
    boolean participant = data.isParticipant(player.getUUID());
    boolean relevant = branchRelevant(player);
    boolean applies = OgreKingEncounterPolicy.encounterApplies(data.outcome(), participant, relevant);
    if (applies && relevant && !participant) {
      data.addParticipant(player.getUUID());
    }
    return applies;
  }

  /**
   * If the anchor is missing, the flag stays unset and the next tick tries again.
   */
  private static void applyTreatyPolicyIfNeeded(ServerLevel level) {
    OgreKingdomData data = OgreKingdomData.get(level);
    if (data.outcome() != OgreKingdomData.Outcome.TREATY || data.treatyPolicyApplied()) {
      return;
    }
    BlockPos center = fortAnchor(level.getServer(), LocationAnchorRole.PRIMARY);
    if (center == null) {
      return;
    }
    KingsAndMonstersAdapter.reduceFactionAnger(
        level,
        Math.min(TREATY_ANGER_REDUCTION, KingsAndMonstersAdapter.factionAnger(level)));
    KingsAndMonstersAdapter.delayFortPatrol(
        level,
        center,
        level.getGameTime() + TREATY_PATROL_DELAY_TICKS);
    data.markTreatyPolicyApplied();
  }

  /**
   * Clears target, revenge target and aggression, and stops pathing so the king stops chasing
   * after the treaty; entities that are not mobs are left alone.
   */
  private static void calm(Entity entity) {
    if (entity instanceof Mob mob) {
      mob.setTarget(null);
      mob.setLastHurtByMob(null);
      mob.setAggressive(false);
      mob.getNavigation().stop();
    }
  }

  /**
   * Null when the fort location is not authored yet or its record has no anchor for this role.
   */
  static BlockPos fortAnchor(MinecraftServer server, ResourceLocation role) {
    return AuthoredLocationAuthority.current(server, OgreRoadIntroIds.FORT_LOCATION)
        .map(record -> record.anchors().get(role))
        .orElse(null);
  }

  /**
   * Ignores height. The cast to double comes before the subtraction so large coordinates cannot
   * overflow int; (0,0) against (3,4) gives 25.
   */
  private static double horizontalDistanceSquared(BlockPos first, BlockPos second) {
    double dx = (double) first.getX() - second.getX();
    double dz = (double) first.getZ() - second.getZ();
    return dx * dx + dz * dz;
  }
}
