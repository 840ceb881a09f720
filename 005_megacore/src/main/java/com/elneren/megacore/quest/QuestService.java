/*
 * Drives server-side quest progress for each player. Gameplay hooks (kills, portal arrival,
 * external triggers, skill unlocks and use, enhancement, rune installation, inventory contents)
 * raise per-quest counters held in QuestProgress. Reaching the objective count either opens an NPC
 * turn-in stage or runs completion, which grants rewards, activates successors and passes route
 * targets on. A per-player tick polls the other objectives, retries missing location targets with
 * a backoff kept in persistent data, and delivers deferred party rewards in bounded batches. Most
 * changes end in syncAll, which builds one QuestSyncPayload for the client.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.classes.PlayerClass;
import com.elneren.megacore.combat.BossActionBudgetService;
import com.elneren.megacore.currency.CurrencyContent;
import com.elneren.megacore.currency.CurrencyService;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationQuestReferences;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationLifecycle;
import com.elneren.megacore.location.LocationReferenceSpec;
import com.elneren.megacore.loot.WeaponProgressData;
import com.elneren.megacore.loot.WeaponProgressService;
import com.elneren.megacore.network.QuestSyncPayload;
import com.elneren.megacore.notification.QuestNoticeService;
import com.elneren.megacore.notification.QuestNoticeTransitions;
import com.elneren.megacore.npc.NpcInteractionService;
import com.elneren.megacore.npc.NpcLocationData;
import com.elneren.megacore.npc.NpcQuestMarkerService;
import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.quest.api.AuthoredQuestLocationRegistry;
import com.elneren.megacore.quest.api.QuestObjectiveRowRegistry;
import com.elneren.megacore.quest.api.QuestPortalRouteRegistry;
import com.elneren.megacore.quest.api.QuestWorldTargetProviderRegistry;
import com.elneren.megacore.skills.ClassSkillService;
import com.elneren.megacore.travel.FastTravelService;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import top.theillusivec4.curios.api.CuriosApi;

public final class QuestService {
    private static final double COOPERATIVE_KILL_CREDIT_RADIUS_SQUARED = 64.0 * 64.0;
    /**
     * Delay before the first re-resolution of a tracked quest's location target, in game ticks
     * (ten seconds at the standard 20 ticks per second); it is handed to LocationTargetRetryPolicy
     * as the base delay and used directly when arming the timer.
     */
    private static final long INITIAL_LOCATION_TARGET_RETRY_TICKS = 200L;
    /**
     * Maximum retry delay passed to LocationTargetRetryPolicy, 6000 ticks or five minutes at 20
     * ticks per second.
     */
    private static final long MAX_LOCATION_TARGET_RETRY_TICKS = 6_000L;
    /**
     * Persistent-data key naming the one quest whose location retry is scheduled; when the tracked
     * quest differs from the stored id, the retry state is reset rather than reused. Renaming any
     * of these three keys leaves values stored under the old names unread.
     */
    private static final String LOCATION_TARGET_RETRY_QUEST_KEY = "megacore:location_retry_quest";
    /**
     * Persistent-data key holding the absolute game time before which no new retry attempt is
     * made.
     */
    private static final String LOCATION_TARGET_RETRY_AFTER_KEY = "megacore:location_retry_after";
    /**
     * Persistent-data key counting unresolved attempts; LocationTargetRetryPolicy turns it into
     * the next delay and returns the updated count.
     */
    private static final String LOCATION_TARGET_RETRY_FAILURES_KEY = "megacore:location_retry_failures";
    /**
     * Last logged route-sync state string per player UUID, so logRouteSync writes a line only when
     * the state changes; entries are dropped by forgetRouteDiagnostic.
     */
    private static final java.util.Map<UUID, String> LAST_ROUTE_SYNC_DIAGNOSTICS = new HashMap<>();
    /**
     * Last quest id whose blind sync was blocked, per player UUID. An error is logged only when
     * the blocked quest changes. The entry is removed on the next successful sync or by
     * forgetRouteDiagnostic.
     */
    private static final java.util.Map<UUID, ResourceLocation> LAST_BLIND_TARGET_VIOLATIONS = new HashMap<>();
    /**
     * Caps party reward deliveries. giveAvailableRewards uses it as the budget for one quest,
     * reconcilePartyRewards shares it across all quests, and partyRewardClaimBudget clamps any
     * budget into the range 0 to this value.
     */
    static final int MAX_PARTY_REWARDS_PER_RECONCILIATION = 32;
    /**
     * The one permit passed to QuestProgress completion calls. CompletionPermit has a private
     * constructor, so only code inside QuestService can create one, and ownsCompletionPermit
     * accepts only this exact instance.
     */
    private static final CompletionPermit COMPLETION_PERMIT = new CompletionPermit();

    /**
     * Static-only service; never instantiated.
     */
    private QuestService() {
    }

    /**
     * Completes a quest outside normal gameplay, for a migration or a test-stage prerequisite
     * intent. The completion policy rules first, using the mode chosen from the intent, and any
     * non-COMPLETED decision is returned unchanged. Only then is the intent checked for authority;
     * a failed check reports REJECTED_NOT_ACTIVE. On success, progress is forced to the objective
     * count and the quest is completed through the permit. Each owner then gets its
     * completed-quest state cleared, plus reward handling and a sync as the decision's effects
     * require.
     */
    public static QuestCompletionResult completeQuest(
            ServerPlayer player,
            QuestCompletionIntent intent
    ) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestService.completeQuest"
        );
        // An unknown id gives null here; completionDecision then reports the definition as absent
        // to the policy.
        QuestDefinition definition = QuestRepository.get(intent.questId()).orElse(null);
        QuestCompletionPolicy.Mode mode = QuestCompletionPolicy.modeFor(intent);
        QuestCompletionPolicy.Decision decision = completionDecision(
                player, definition, mode
        );
        if (decision.result() != QuestCompletionResult.COMPLETED) {
            return decision.result();
        }
        if (!completionIntentAuthorized(player, intent, definition)) {
            return QuestCompletionResult.REJECTED_NOT_ACTIVE;
        }
        // Progress is set to the full objective count before completion so the finished quest
        // reads as complete; a 5-kill quest stored at 2 becomes 5 of 5.
        QuestProgress.setCurrent(
                player, definition.id(), definition.objectiveCount()
        );
        // Test-stage prerequisites use the synthetic completion call. Every other intent uses
        // completeAuthorized, with reward eligibility taken from the decision's effects.
        if (intent instanceof QuestCompletionIntent.TestStagePrerequisite) {
            QuestProgress.completeSyntheticTestStagePrerequisiteAuthorized(
                    player,
                    definition.id(),
                    COMPLETION_PERMIT
            );
        } else {
            QuestProgress.completeAuthorized(
                    player,
                    definition.id(),
                    decision.effects().grantRewardEligibility(),
                    COMPLETION_PERMIT
            );
        }
        // Party-state quests are reconciled for every online party member, other quests only for
        // the requesting player.
        List<ServerPlayer> owners = QuestProgress.usesPartyState(
                player, definition.id()
        ) ? PartyContext.onlineMembers(player.getServer()) : List.of(player);
        // If the online member list comes back empty, the requesting player still receives the
        // cleanup and reward handling.
        if (owners.isEmpty()) {
            owners = List.of(player);
        }
        for (ServerPlayer owner : owners) {
            clearCompletedQuestState(owner, definition.id());
            // Here marking the reward as accounted takes precedence over granting the defined
            // reward; completePersonalQuest checks the two effects in the opposite order.
            if (decision.effects().markRewardAccounted()) {
                QuestProgress.setRewardGiven(owner, definition.id());
            } else if (decision.effects().grantDefinedReward()) {
                giveAvailableRewards(owner, definition);
            }
            if (decision.effects().synchronize()) {
                syncAll(owner, "");
            }
        }
        MegaCore.LOGGER.info(
                "Reconciled quest {} to COMPLETED for {} via {}",
                definition.id(),
                player.getGameProfile().getName(),
                intent.getClass().getSimpleName()
        );
        return QuestCompletionResult.COMPLETED;
    }

    /**
     * Decides whether an administrative intent may complete the quest. A migration is allowed only
     * when the activation graph has a rule for the quest whose migration operations contain the
     * migration's authority id; with no rule the answer is false. Any other intent is handled as a
     * test-stage prerequisite. On a dedicated server the player needs permission level 2, and the
     * quest must appear in the prerequisite chain of the quest bound to the requested act and
     * stage.
     */
    private static boolean completionIntentAuthorized(
            ServerPlayer player,
            QuestCompletionIntent intent,
            QuestDefinition definition
    ) {
        if (intent instanceof QuestCompletionIntent.Migration migration) {
            return QuestActivationAuthority.graph()
                    .rule(definition.id())
                    .map(rule -> rule.migrationOperations().contains(
                            migration.authority().id()
                    ))
                    .orElse(false);
        }
        // Intents that are not migrations reach this cast as test-stage prerequisite requests.
        QuestCompletionIntent.TestStagePrerequisite test =
                (QuestCompletionIntent.TestStagePrerequisite) intent;
        // Single-player owners own the local server; dedicated targets need their own op.
        if (!player.getServer().isSingleplayer()
                && !player.createCommandSourceStack().hasPermission(2)) {
            return false;
        }
        // Resolves the act and stage to a test-stage entry and then to its quest; an unknown stage
        // or quest leaves target null, and the walk below never starts.
        QuestDefinition target = QuestTestStageRepository.get(test.act(), test.stage())
                .flatMap(stage -> QuestRepository.get(stage.questId()))
                .orElse(null);
        // Walks prerequisites backwards, starting at the target's direct prerequisite, so the
        // target quest itself never qualifies. Example: C needs B, B needs A, and the request
        // completes A for stage C; the walk checks B, loads B, checks A and returns true. The
        // visited set ends the loop on a cycle. A predecessor without a definition ends the walk
        // after that predecessor has been checked.
        java.util.Set<ResourceLocation> visited = new HashSet<>();
        QuestDefinition prerequisite = null;
        for (ResourceLocation predecessor = target == null
                ? null : target.prerequisite();
                predecessor != null && visited.add(predecessor);
                predecessor = prerequisite == null ? null : prerequisite.prerequisite()) {
            if (predecessor.equals(test.questId())) {
                return true;
            }
            prerequisite = QuestRepository.get(predecessor).orElse(null);
        }
        return false;
    }

    /**
     * Brings a player's quest state up to date and ends with one sync. The steps run in a fixed
     * order: party registration and progress migration, location and transition repairs, cleanup
     * of completed quests, party reward recovery, dropping a tracked quest whose definition is
     * gone, starting internal continuations, skill-point reconciliation, shared anchor preparation
     * and authored location setup. Next, notices are joined, active quests are auto-tracked and
     * the tracked location target is ensured. After a migration, the other online members are
     * resynced.
     */
    public static void initializePlayer(ServerPlayer player) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestService.initializePlayer"
        );
        PartyContext.register(player);
        // Remembered so that, after this player's own reconciliation, the other online party
        // members are resynced with a party-synced notice.
        boolean migratedPartyProgress = QuestProgress.migratePartyProgress(player);
        String locationRepairNotice = UnseededLocationRepair.repair(player);
        reconcileCompletedQuestGuidance(player);
        // The number of deferred party rewards delivered now feeds the recovered-rewards notice
        // below.
        int recoveredPartyRewards = reconcilePartyRewards(player);
        FastTravelService.initializePlayer(player);
        String transitionNotice = QuestTransitionRepairService.repair(player);
        ResourceLocation trackedQuest = QuestProgress.trackedQuestId(player);
        // A tracked quest id with no definition in the repository is cleared, so later steps never
        // try to resolve it.
        if (trackedQuest != null && QuestRepository.get(trackedQuest).isEmpty()) {
            QuestProgress.setTrackedQuest(player, null);
        }
        // Returns the quests started by this reconciliation; their count and the last title choose
        // the unlock notice.
        List<QuestDefinition> startedQuests =
                QuestActivationAuthority.reconcileInternalContinuations(player);
        reconcileSpentSkillPointQuests(player);
        prepareSharedLocationAnchors(player);
        AuthoredQuestLocationRegistry.initializePlayer(player);

        int started = startedQuests.size();
        // Only the last started quest's title is needed, and only when exactly one quest started.
        String lastStartedTitle = started == 0 ? "" : startedQuests.getLast().title();
        String notice = appendNotice(transitionNotice, locationRepairNotice);
        if (migratedPartyProgress) {
            notice = appendNotice(
                    notice, "@megacore.translate:notice.megacore.quest.party_synced"
            );
        }
        if (recoveredPartyRewards > 0) {
            notice = appendNotice(
                    notice,
                    QuestMarkerText.compose(
                            "notice.megacore.quest.recovered_rewards",
                            Integer.toString(recoveredPartyRewards)
                    )
            );
        }
        // One started quest is announced by title and several only by count. When none started and
        // the player holds no quest at all, a warning is logged instead of a notice.
        if (started == 1) {
            notice = appendNotice(notice, localizedNotice(
                    "notice.megacore.quest.unlocked", lastStartedTitle
            ));
        } else if (started > 1) {
            notice = appendNotice(
                    notice,
                    QuestMarkerText.compose(
                            "notice.megacore.quest.multiple_unlocked",
                            Integer.toString(started)
                    )
            );
        } else if (!QuestProgress.hasAnyQuest(player)) {
            MegaCore.LOGGER.warn(
                    "No auto-start quest is available for {}",
                    player.getGameProfile().getName()
            );
        }

        // Auto-tracking considers every active quest, not only those started above, so a player
        // with no tracked quest gets one if the tracking policy allows.
        automaticallyTrackStartedQuests(
                player,
                QuestRepository.all().stream()
                        .filter(definition -> QuestProgress.status(player, definition.id())
                                == QuestStatus.ACTIVE)
                        .toList()
        );
        // Runs after auto-tracking so a newly tracked location quest gets its target resolved,
        // with that notice appended.
        notice = appendNotice(notice, ensureTrackedLocationTarget(player));
        if (migratedPartyProgress) {
            // After a migration, each other online member has party rewards recovered,
            // continuations started and a sync; the initializing player is skipped because the
            // steps above already covered it.
            for (ServerPlayer member : PartyContext.onlineMembers(player.getServer())) {
                if (member != player) {
                    reconcilePartyRewards(member);
                    QuestActivationAuthority.reconcileInternalContinuations(member);
                    syncAll(
                            member,
                            appendNotice(
                                    "@megacore.translate:notice.megacore.quest.party_synced",
                                    ensureTrackedLocationTarget(member)
                            )
                    );
                }
            }
        }
        syncAll(player, notice);
    }

    /**
     * Handles each location quest that lists anchor follow-ups and is held by the player. When the
     * quest or one of its follow-ups is active, the shared planned target in the quest's dimension
     * is looked up. An active location quest at its objective stage takes that target when it has
     * none, or when StarterStructureService reports the stored one past the limit. Each active
     * follow-up keeps its hunt anchor unless it has none or it is reported beyond the location's
     * maximum distance. Otherwise the shared target becomes a provisional hunt anchor and the
     * follow-up's entity binding is cleared.
     */
    private static void prepareSharedLocationAnchors(ServerPlayer player) {
        for (QuestDefinition locationQuest : QuestRepository.all()) {
            QuestLocationDefinition location = locationQuest.location();
            if (location == null || location.anchorFollowupQuests().isEmpty()
                    || !QuestProgress.hasQuest(player, locationQuest.id())) {
                continue;
            }
            // The anchor is needed when the location quest itself is active, or failing that when
            // any of its follow-ups is.
            boolean needsAnchor = QuestProgress.status(player, locationQuest.id())
                    == QuestStatus.ACTIVE;
            if (!needsAnchor) {
                needsAnchor = location.anchorFollowupQuests().stream()
                        .anyMatch(questId -> QuestProgress.status(player, questId)
                                == QuestStatus.ACTIVE);
            }
            if (!needsAnchor) {
                continue;
            }
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>
                    dimensionKey = net.minecraft.resources.ResourceKey.create(
                            net.minecraft.core.registries.Registries.DIMENSION,
                            location.dimension()
                    );
            // A dimension not loaded on this server gives no level, and the quest is skipped
            // without changes.
            net.minecraft.server.level.ServerLevel targetLevel = player.getServer()
                    .getLevel(dimensionKey);
            // Only a shared target that has already been planned is used; no planning is started
            // here.
            QuestTarget sharedAnchor = targetLevel == null ? null
                    : WorldQuestLocationPlanning.target(
                            targetLevel,
                            locationQuest.id()
                    ).orElse(null);
            if (sharedAnchor == null) {
                continue;
            }
            if (QuestProgress.status(player, locationQuest.id()) == QuestStatus.ACTIVE
                    && currentStage(player, locationQuest) == QuestStagePolicy.Stage.OBJECTIVE) {
                QuestTarget existing = QuestProgress.target(
                        player,
                        locationQuest.id()
                ).orElse(null);
                if (existing == null || StarterStructureService.targetExceedsLimit(
                        targetLevel,
                        locationQuest,
                        existing
                )) {
                    QuestProgress.setTarget(player, locationQuest.id(), sharedAnchor);
                }
            }
            for (ResourceLocation followupId : location.anchorFollowupQuests()) {
                if (QuestProgress.status(player, followupId) != QuestStatus.ACTIVE) {
                    continue;
                }
                QuestTarget existingAnchor = QuestProgress.huntAnchor(
                        player,
                        followupId
                ).orElse(null);
                if (existingAnchor != null && !StarterStructureService.exceedsDistance(
                        targetLevel,
                        sharedAnchor.dimension(),
                        existingAnchor,
                        location.maxDistanceFromOriginBlocks()
                )) {
                    continue;
                }
                // The anchor is set as provisional, not as a hard hunt anchor, and the old entity
                // binding is dropped along with the anchor change.
                QuestProgress.setProvisionalHuntAnchor(
                        player, followupId, sharedAnchor
                );
                QuestProgress.clearTargetEntityBinding(player, followupId);
                MegaCore.LOGGER.info(
                        "Prepared shared anchor from location quest {} for active follow-up "
                                + "{} and player {}",
                        locationQuest.id(),
                        followupId,
                        player.getGameProfile().getName()
                );
            }
        }
    }

    /**
     * Completes an activated quest at once when its objective already holds. Returns false when
     * such a completion reached a terminal result, and true when normal activation should go on. A
     * campaign power quest that is already met completes in the accounted mode. A
     * spend-skill-points quest first gets progress equal to the points spent, capped at its count,
     * and completes in the rewarding mode when that reaches the count. Example: with count 3, five
     * points spent gives progress 3 and completion; two points stores 2 and returns true.
     */
    static boolean resolveImmediatelySatisfiedActivation(
            ServerPlayer player,
            QuestDefinition definition
    ) {
        if ("reach_campaign_power".equals(definition.objectiveType())
                && campaignPowerObjectiveSatisfied(player, definition)) {
            QuestProgress.setCurrent(player, definition.id(), definition.objectiveCount());
            QuestCompletionResult result = completePersonalQuest(
                    player,
                    definition,
                    null,
                    QuestCompletionPolicy.Mode.ALREADY_SATISFIED_ACCOUNTED
            );
            // A non-terminal result falls through to the next check and finally to true.
            if (result.terminal()) {
                MegaCore.LOGGER.info(
                        "Reconciled already-satisfied side power objective {} for player {}",
                        definition.id(),
                        player.getGameProfile().getName()
                );
                return false;
            }
        }
        if ("spend_skill_points".equals(definition.objectiveType())) {
            int spent = Math.min(
                    definition.objectiveCount(),
                    ClassSkillService.spentTechniquePoints(player)
            );
            // Partial progress is stored even when the quest does not complete, so the journal
            // shows points already spent.
            QuestProgress.setCurrent(player, definition.id(), spent);
            if (spent >= definition.objectiveCount()) {
                QuestCompletionResult result = completePersonalQuest(
                        player,
                        definition,
                        null,
                        QuestCompletionPolicy.Mode.ALREADY_SATISFIED_REWARDING
                );
                if (result.terminal()) {
                    MegaCore.LOGGER.info(
                            "Completed already-satisfied free skill-choice objective {} for player {}",
                            definition.id(),
                            player.getGameProfile().getName()
                    );
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A retired activation is refused even when the quest has no prerequisite. Otherwise the
     * prerequisite passes when there is none, or when an objective-only prerequisite's quest boss
     * was defeated. It also passes when the prerequisite was ever completed, or is held and
     * currently COMPLETED.
     */
    static boolean prerequisiteSatisfied(
            ServerPlayer player,
            QuestDefinition definition
    ) {
        if (definition.activation().retired()) {
            return false;
        }
        ResourceLocation prerequisite = definition.prerequisite();
        return prerequisite == null
                || (definition.activation().prerequisiteObjectiveOnly()
                        && QuestPrerequisites.defeatedQuestBoss(player, prerequisite))
                || QuestProgress.everCompleted(player, prerequisite)
                || (QuestProgress.hasQuest(player, prerequisite)
                        && QuestProgress.status(player, prerequisite) == QuestStatus.COMPLETED);
    }

    /**
     * Returns an empty string when activation may proceed and a reason code otherwise. Quests
     * without a structure-tag location are never blocked here, while a location whose dimension is
     * not loaded is blocked with its own reason.
     */
    static String physicalTargetActivationBlockReason(
            ServerPlayer player,
            QuestDefinition definition
    ) {
        QuestLocationDefinition location = definition.location();
        if (location == null || location.structureTag() == null) {
            return "";
        }
        net.minecraft.server.level.ServerLevel level = player.getServer().getLevel(
                net.minecraft.resources.ResourceKey.create(
                        net.minecraft.core.registries.Registries.DIMENSION,
                        location.dimension()
                )
        );
        if (level == null) {
            return "location_target_dimension_unavailable";
        }
        // Only a terminal planner failure blocks activation; pending planning does not.
        return QuestLocationWorkQueue.hasTerminalFailure(level, definition, player.getUUID())
                ? "location_target_terminal_failure"
                : "";
    }

    /**
     * Handles a terminal planner failure for a location quest. An affected player is online, with
     * the quest ACTIVE and no concrete target. For each, the quest is set to LOCKED, its target
     * cleared, tracking dropped if it was tracked, the location retry state removed, and a sync
     * sent with a location-unavailable notice. Offline players and players who already hold a
     * target are left alone. The error log is written once per call with the count of removed
     * lifecycles, which can be zero.
     */
    static void failClosedLocationTarget(
            net.minecraft.server.MinecraftServer server,
            QuestDefinition definition,
            java.util.Set<UUID> interestedPlayers,
            String reason
    ) {
        int removedActiveLifecycles = 0;
        for (UUID playerId : interestedPlayers) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player == null) {
                continue;
            }
            QuestStatus status = QuestProgress.status(player, definition.id());
            boolean failedActiveTarget = shouldFailClosedLocationTarget(
                    status,
                    QuestProgress.target(player, definition.id()).isPresent()
            );
            if (failedActiveTarget) {
                removedActiveLifecycles++;
                QuestProgress.setStatus(
                        player,
                        definition.id(),
                        QuestStatus.LOCKED
                );
                QuestProgress.clearTarget(player, definition.id());
            }
            // The status was changed above, but the tracked id still names the failed quest at
            // this point, so tracking is cleared here.
            if (failedActiveTarget
                    && definition.id().equals(QuestProgress.trackedQuestId(player))) {
                QuestProgress.setTrackedQuest(player, null);
            }
            if (failedActiveTarget) {
                // Clearing the retry state stops retryMissingTrackedLocationTarget from scheduling
                // further attempts for this quest.
                clearLocationTargetRetry(player.getPersistentData());
                syncAll(player, localizedNotice(
                        "notice.megacore.quest.location_unavailable",
                        definition.location().name()
                ));
            }
        }
        MegaCore.LOGGER.error(
                "Fail-closed location target {} after terminal planner failure ({}); "
                        + "active targetless lifecycle was removed for {} interested player(s)",
                definition.id(),
                reason,
                removedActiveLifecycles
        );
    }

    /**
     * Pure predicate of status and target presence. ACTIVE without a target gives true; an ACTIVE
     * quest with a target, or any other status, gives false.
     */
    static boolean shouldFailClosedLocationTarget(
            QuestStatus status, boolean hasConcreteTarget
    ) {
        return status == QuestStatus.ACTIVE && !hasConcreteTarget;
    }

    /**
     * Per-player server tick. Item objectives and block-target ownership are checked every tick;
     * the rest runs on ticks divisible by 10. Party reward reconciliation runs on ticks divisible
     * by 20, which is every second pass. The throttled pass checks portal arrival and syncs any
     * transition repair notice. It then walks active quests for location retries, passive
     * discovery, visits, enhancement, campaign power and rune installation. It ends with recorded
     * encounter defeats, target maintenance, reward chest sealing, the targeting tick and an
     * objective row refresh.
     */
    public static void tick(ServerPlayer player) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestService.tick"
        );
        updateItemObjectives(player);
        QuestBlockTargetService.reconcileOwner(player);
        if (player.tickCount % 10 != 0) {
            return;
        }

        reconcileArrival(player);
        if (player.tickCount % 20 == 0) {
            reconcilePartyRewards(player);
        }
        // A transition repair triggers a sync only when it produced a notice; the tracked location
        // target is ensured first so its notice rides along.
        String transitionNotice = QuestTransitionRepairService.repair(player);
        if (!transitionNotice.isBlank()) {
            transitionNotice = appendNotice(
                    transitionNotice,
                    ensureTrackedLocationTarget(player)
            );
            syncAll(player, transitionNotice);
        }

        // Loaded once per pass for the campaign power branch below.
        WeaponProgressData weaponProgress = WeaponProgressService.get(player);
        for (QuestDefinition definition : QuestRepository.all()) {
            if (!isActive(player, definition)) {
                continue;
            }
            // Every active location quest is offered to the retry logic, which acts only for the
            // tracked quest when it has no target.
            if (definition.location() != null) {
                retryMissingTrackedLocationTarget(player, definition);
            }
            if ("trigger_event".equals(definition.objectiveType())
                    && definition.location() != null) {
                updatePassiveLocationDiscovery(player, definition);
            }
            if ("visit_structure".equals(definition.objectiveType())
                    || "enter_portal".equals(definition.objectiveType())) {
                // Portal quests complete in reconcileArrival; visits may also complete
                // from a recorded follow-up defeat before the arrival check.
                if ("visit_structure".equals(definition.objectiveType())
                        && !completeVisitFromRecordedFollowupDefeat(player, definition)) {
                    updateVisitObjective(player, definition);
                }
            } else if ("enhance_item".equals(definition.objectiveType())) {
                // Here enhancement progress uses the highest enhancement across the player's
                // weapons, while onItemEnhanced passes the level just reached.
                updateEnhancementObjective(
                        player,
                        definition,
                        WeaponProgressService.highestEnhancement(player)
                );
            } else if ("reach_campaign_power".equals(definition.objectiveType())) {
                updateCampaignPowerObjective(player, definition, weaponProgress);
            } else if ("install_rune".equals(definition.objectiveType())
                    && WeaponProgressService.allSchools(player).stream()
                        .anyMatch(progress -> !progress.weaponData().affixes().isEmpty())) {
                // Reached when any weapon school's data holds at least one affix, so rune
                // installation is detected by polling as well as through onRuneInstalled.
                QuestProgress.setCurrent(player, definition.id(), 1);
                complete(player, definition);
            }
        }
        // Recorded defeats are applied after the per-quest objective updates and before targets
        // are maintained.
        applyRecordedEncounterDefeats(player);
        QuestTargetingService.maintainRecoverableTargets(player);
        // Sealing runs both before and after the targeting tick, so the pass ends with a seal
        // check on the state that tick leaves behind.
        QuestRewardChestService.ensureSealed(player);
        QuestTargetingService.tick(player);
        QuestRewardChestService.ensureSealed(player);
        // Row refresh comes last so it sees the progress made by every step of this pass.
        refreshObjectiveRows(player);
    }

    /**
     * Builds a snapshot of objective rows for the quests QuestObjectiveRowRegistry knows that are
     * active, held and at their objective stage. The snapshot is keyed by quest id string and
     * leaves out quests with no rows. A full syncAll is sent only when QuestObjectiveRowSync
     * reports the snapshot differs from the rows last recorded as sent. syncAll records the rows
     * it sends, which keeps the two sides in step.
     */
    public static void refreshObjectiveRows(ServerPlayer player) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestService.refreshObjectiveRows"
        );
        java.util.Map<String, List<QuestSyncPayload.ObjectiveRow>> snapshot = new HashMap<>();
        for (QuestDefinition definition : QuestRepository.all()) {
            if (QuestObjectiveRowRegistry.contains(definition.id())
                    && isActive(player, definition)
                    && QuestProgress.hasQuest(player, definition.id())
                    && currentStage(player, definition) == QuestStagePolicy.Stage.OBJECTIVE) {
                List<QuestSyncPayload.ObjectiveRow> rows = objectiveRows(player, definition);
                if (!rows.isEmpty()) {
                    snapshot.put(definition.id().toString(), rows);
                }
            }
        }
        if (QuestObjectiveRowSync.changed(player, snapshot)) {
            syncAll(player, "");
        }
    }

    /**
     * Copies each registry row field by field into the network row type, keeping the registry's
     * order.
     */
    private static List<QuestSyncPayload.ObjectiveRow> objectiveRows(
            ServerPlayer player,
            QuestDefinition definition
    ) {
        return QuestObjectiveRowRegistry.rows(player, definition).stream()
                .map(row -> new QuestSyncPayload.ObjectiveRow(
                        row.id(),
                        row.labelTranslationKey(),
                        row.current(),
                        row.target(),
                        row.itemId()
                )).toList();
    }

    /**
     * Credits kills from encounters that were recorded as defeated rather than seen as live kills.
     * This applies to active quests that honor recorded defeats. It needs the first kill target
     * still below its count and the quest's hunt anchor. A recorded defeat of that target near the
     * anchor is credited only when creditDeath accepts its encounter id; live kills go through the
     * same check with entity UUIDs. At most one target per quest advances per pass.
     */
    private static void applyRecordedEncounterDefeats(ServerPlayer player) {
        for (QuestDefinition definition : QuestRepository.all()) {
            if (!definition.honorRecordedEncounterDefeat()
                    || !isActive(player, definition)) {
                continue;
            }
            QuestKillTarget requiredTarget = definition.objectiveKillTargets().stream()
                    .filter(target -> QuestProgress.killCount(
                            player, definition.id(), target.entityId()
                    ) < target.count())
                    .findFirst()
                    .orElse(null);
            QuestTarget anchor = QuestProgress.huntAnchor(player, definition.id())
                    .orElse(null);
            if (requiredTarget == null || anchor == null) {
                continue;
            }
            WorldQuestEncounterData.RecordedDefeat recorded =
                    QuestEncounterOutcomeService.recordedDefeatNear(
                            player, definition, requiredTarget, anchor
                    ).orElse(null);
            if (recorded == null
                    || !QuestProgress.creditDeath(player, definition.id(), recorded.encounterId())) {
                continue;
            }
            // The recorded outcome replaces the live entity binding.
            QuestProgress.clearTargetEntityBinding(player, definition.id());
            // The recorded position is passed as the defeated target, which completion hands on to
            // the reward chest unlock.
            progressKillQuest(player, definition, requiredTarget, recorded.position());
            MegaCore.LOGGER.info(
                    "Applied recorded physical encounter defeat {} to active quest {} "
                            + "for player {}",
                    recorded.encounterId(),
                    definition.id(),
                    player.getGameProfile().getName()
            );
        }
    }

    /**
     * Runs every tick for active obtain_item quests, so inventory changes are picked up without an
     * event hook.
     */
    private static void updateItemObjectives(ServerPlayer player) {
        for (QuestDefinition definition : QuestRepository.all()) {
            if ("obtain_item".equals(definition.objectiveType())
                    && isActive(player, definition)) {
                updateItemObjective(player, definition);
            }
        }
    }

    /**
     * Retries the location target of the tracked quest when it has none, with a backoff stored in
     * persistent data. Only the tracked quest at its objective stage qualifies. A terminal planner
     * failure fails the quest closed for this player. A newly tracked quest only arms the timer.
     * Once the timer expires, work still pending in the queue reschedules without an attempt.
     * Otherwise the target is resolved: success clears the retry state and syncs a route-restored
     * notice, and failure schedules the next attempt.
     */
    private static void retryMissingTrackedLocationTarget(
            ServerPlayer player,
            QuestDefinition definition
    ) {
        if (!definition.id().equals(QuestProgress.trackedQuestId(player))
                || QuestProgress.target(player, definition.id()).isPresent()
                || definition.location() == null
                || currentStage(player, definition) != QuestStagePolicy.Stage.OBJECTIVE) {
            return;
        }
        String terminalBlock = physicalTargetActivationBlockReason(
                player,
                definition
        );
        if (!terminalBlock.isBlank()) {
            failClosedLocationTarget(
                    player.getServer(),
                    definition,
                    java.util.Set.of(player.getUUID()),
                    terminalBlock
            );
            return;
        }
        CompoundTag data = player.getPersistentData();
        String questId = definition.id().toString();
        long gameTime = player.serverLevel().getGameTime();
        // A missing key reads as an empty string, so the first call for a quest, or after the
        // tracked quest changes, lands here. Example: at game time 1000 with nothing preparing,
        // the first attempt is allowed at 1200; with preparation pending it is allowed at 1020.
        if (!questId.equals(data.getString(LOCATION_TARGET_RETRY_QUEST_KEY))) {
            data.putString(LOCATION_TARGET_RETRY_QUEST_KEY, questId);
            data.putInt(LOCATION_TARGET_RETRY_FAILURES_KEY, 0);
            data.putLong(
                    LOCATION_TARGET_RETRY_AFTER_KEY,
                    gameTime + (locationPreparationPending(player, definition) ? 20L
                            : INITIAL_LOCATION_TARGET_RETRY_TICKS)
            );
            // Arming the timer returns without an attempt; resolution waits for a later pass.
            return;
        }
        if (gameTime < data.getLong(LOCATION_TARGET_RETRY_AFTER_KEY)) {
            return;
        }
        // While the work queue still holds a request, resolving again would add nothing. The
        // policy is told that preparation is pending and picks the next delay from the failure
        // count.
        if (QuestLocationWorkQueue.isPending(player.getUUID(), definition.id())) {
            scheduleLocationTargetRetry(
                    data,
                    gameTime,
                    LocationTargetRetryPolicy.afterUnresolvedAttempt(
                            true,
                            data.getInt(LOCATION_TARGET_RETRY_FAILURES_KEY),
                            INITIAL_LOCATION_TARGET_RETRY_TICKS,
                            MAX_LOCATION_TARGET_RETRY_TICKS
                    )
            );
            return;
        }

        // The resolver's notice is not used here; success is detected by a stored target
        // appearing.
        resolveQuestLocationTarget(player, definition);
        if (QuestProgress.target(player, definition.id()).isPresent()) {
            clearLocationTargetRetry(data);
            syncAll(player, QuestMarkerText.compose(
                    "notice.megacore.quest.route_restored",
                    definition.location().name()
            ));
            return;
        }
        // The policy is told whether preparation is pending right now, which can differ from
        // before the attempt because the attempt may have queued work.
        scheduleLocationTargetRetry(
                data,
                gameTime,
                LocationTargetRetryPolicy.afterUnresolvedAttempt(
                        locationPreparationPending(player, definition),
                        data.getInt(LOCATION_TARGET_RETRY_FAILURES_KEY),
                        INITIAL_LOCATION_TARGET_RETRY_TICKS,
                        MAX_LOCATION_TARGET_RETRY_TICKS
                )
        );
    }

    /**
     * Stores the policy's new failure count and the absolute game time of the next attempt.
     */
    private static void scheduleLocationTargetRetry(
            CompoundTag data,
            long gameTime,
            LocationTargetRetryPolicy.Decision decision
    ) {
        data.putInt(LOCATION_TARGET_RETRY_FAILURES_KEY, decision.failures());
        data.putLong(
                LOCATION_TARGET_RETRY_AFTER_KEY,
                gameTime + decision.delayTicks()
        );
    }

    /**
     * Preparation counts as pending when either the structure work queue or the authored location
     * registry is still working on this quest for the player.
     */
    private static boolean locationPreparationPending(
            ServerPlayer player,
            QuestDefinition definition
    ) {
        return QuestLocationWorkQueue.isPending(player.getUUID(), definition.id())
                || AuthoredQuestLocationRegistry.isPreparing(player, definition);
    }

    /**
     * Receives an authored location that finished preparing. It serves each LOCATION-kind quest
     * whose authored reference names this location id, and must run on the server thread or throws
     * IllegalStateException. The current authored record must exist. For each quest,
     * AuthoredLocationTargetDelivery decides whether a target is delivered. It weighs the record,
     * the reference, the dimension, whether the objective is observed, the prepared target and the
     * stored target. One sync follows if any quest received a target.
     */
    public static void authoredLocationReady(
            ServerPlayer player,
            ResourceLocation locationId,
            QuestTarget preparedTarget
    ) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestService.authoredLocationReady"
        );
        if (!player.getServer().isSameThread()) {
            throw new IllegalStateException("Authored location completion requires the server thread");
        }
        AuthoredLocationRecord current = AuthoredLocationAuthority.current(
                player.getServer(), locationId).orElse(null);
        if (current == null) {
            return;
        }
        boolean changed = false;
        for (QuestDefinition definition : QuestRepository.all()) {
            if (definition.location() == null
                    || definition.worldTarget().kind()
                            != QuestWorldTargetDefinition.Kind.LOCATION) {
                continue;
            }
            LocationReferenceSpec reference = AuthoredLocationQuestReferences.spec(definition)
                    .orElse(null);
            if (reference == null || !locationId.equals(reference.definitionId())) {
                continue;
            }
            // Observation counts as active only for an active quest at its objective stage; the
            // flag is passed to the delivery rule with the prepared and stored targets.
            boolean observationActive = isActive(player, definition)
                    && currentStage(player, definition) == QuestStagePolicy.Stage.OBJECTIVE;
            Optional<QuestTarget> target = AuthoredLocationTargetDelivery.target(
                    current,
                    reference,
                    definition.location().dimension(),
                    observationActive,
                    preparedTarget,
                    QuestProgress.target(player, definition.id()).orElse(null)
            );
            if (target.isEmpty()) {
                continue;
            }
            QuestProgress.setTarget(player, definition.id(), target.get());
            // The retry state belongs to the tracked quest, so it is cleared only when the
            // delivered quest is the tracked one.
            if (definition.id().equals(QuestProgress.trackedQuestId(player))) {
                clearLocationTargetRetry(player.getPersistentData());
            }
            changed = true;
            MegaCore.LOGGER.info(
                    "Authored location target delivered: player={}, quest={}, location={}, target={}",
                    player.getGameProfile().getName(),
                    definition.id(),
                    locationId,
                    target.get()
            );
        }
        // A single sync covers every quest updated in the loop.
        if (changed) {
            syncAll(player, "");
        }
    }

    /**
     * Removes all three retry keys, so the next retry call for any quest starts fresh.
     */
    private static void clearLocationTargetRetry(CompoundTag data) {
        data.remove(LOCATION_TARGET_RETRY_QUEST_KEY);
        data.remove(LOCATION_TARGET_RETRY_AFTER_KEY);
        data.remove(LOCATION_TARGET_RETRY_FAILURES_KEY);
    }

    /**
     * Sets obtain_item progress to the number of matching items held, capped at the objective
     * count. Party-state quests sum the counts of every online party member. Nothing is written
     * when the value is unchanged. For party-runtime quests nothing is written when it dropped
     * either, so shared progress never falls back. Example: count 5, stored 3, items down to 1; a
     * party-runtime quest keeps 3, while a personal one stores 1 and syncs.
     */
    private static void updateItemObjective(
            ServerPlayer player,
            QuestDefinition definition
    ) {
        int count = QuestProgress.usesPartyState(player, definition.id())
                ? PartyContext.onlineMembers(player.getServer()).stream()
                        .mapToInt(member -> inventoryCount(member, definition.objectiveItem())).sum()
                : inventoryCount(player, definition.objectiveItem());
        int bounded = Math.min(count, definition.objectiveCount());
        int previous = QuestProgress.current(player, definition.id());
        if (bounded == previous
                || (definition.usesPartyProgressRuntime() && bounded < previous)) {
            return;
        }
        QuestProgress.setCurrent(player, definition.id(), bounded);
        // Reaching the count completes the quest or opens its turn-in. Partial progress syncs to
        // every online party member for party-state quests.
        if (bounded >= definition.objectiveCount()) {
            complete(player, definition);
        } else {
            syncQuestProgress(player, definition, "");
        }
    }

    /**
     * Counts matching items across every slot of the player's Inventory container by registry id,
     * then adds matching stacks found by Curios. A player without a Curios inventory adds nothing
     * from that part.
     */
    private static int inventoryCount(ServerPlayer player, ResourceLocation itemId) {
        int count = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty()
                    && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(itemId)) {
                count += stack.getCount();
            }
        }
        // Equipped Curios items count toward the objective as well.
        count += CuriosApi.getCuriosInventory(player).map(handler ->
                        handler.findCurios(
                                candidate -> BuiltInRegistries.ITEM.getKey(
                                        candidate.getItem()
                                ).equals(itemId)
                        ).stream().mapToInt(result -> result.stack().getCount()).sum()
                )
                .orElse(0);
        return count;
    }

    /**
     * The portal id is not consulted: entering any portal rechecks arrival for every active
     * enter_portal quest.
     */
    public static boolean onPortalEntered(ServerPlayer player, ResourceLocation portalId) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestService.onPortalEntered"
        );
        return reconcileArrival(player);
    }

    /**
     * Completes each active enter_portal quest that has a registered portal route once
     * QuestPortalRouteService reports the player inside the route's return portal. The portal
     * location is recorded for fast travel first. Quests with no registered route never complete
     * here. Returns true when at least one quest completed; tick also calls this on every
     * throttled pass.
     */
    public static boolean reconcileArrival(ServerPlayer player) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestService.reconcileArrival"
        );
        boolean changed = false;
        for (QuestDefinition definition : QuestRepository.all()) {
            if (!"enter_portal".equals(definition.objectiveType())
                    || !isActive(player, definition)) {
                continue;
            }
            QuestPortalRouteRegistry.Route route = QuestPortalRouteRegistry.forQuest(definition.id());
            if (route != null
                    && QuestPortalRouteService.contains(
                            player,
                            route.returnPortal().apply(player)
                    )) {
                FastTravelService.discoverPortalLocation(player, definition);
                QuestProgress.setCurrent(player, definition.id(), 1);
                complete(player, definition);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Advances every active trigger_event quest bound to this trigger id by one, capped at the
     * objective count, and completes it when the cap is reached. Returns true when any matching
     * active quest was found, including one already at its count, which then goes through
     * completion again.
     */
    public static boolean onExternalTrigger(ServerPlayer player, ResourceLocation triggerId) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestService.onExternalTrigger"
        );
        boolean progressed = false;
        for (QuestDefinition definition : QuestRepository.all()) {
            if (!"trigger_event".equals(definition.objectiveType())
                    || !triggerId.equals(definition.objectiveTrigger())
                    || !isActive(player, definition)) {
                continue;
            }
            int current = Math.min(
                    definition.objectiveCount(),
                    QuestProgress.current(player, definition.id()) + 1
            );
            QuestProgress.setCurrent(player, definition.id(), current);
            progressed = true;
            if (current >= definition.objectiveCount()) {
                complete(player, definition);
            } else {
                syncQuestProgress(player, definition, "");
            }
        }
        return progressed;
    }

    /**
     * Credits a kill to every active kill_entity or kill_entities quest with a target matching the
     * killed entity's type. A quest is skipped when targeting rejects the kill, or when the boss
     * action budget service has a configured successor for this entity type in this quest. It is
     * also skipped when creditDeath refuses the entity's UUID. A credited kill advances progress
     * at the entity's block position. Once the objective is met, the quest's other owned targets
     * are discarded, keeping the killed entity's.
     */
    public static void onEntityKilled(ServerPlayer killer, LivingEntity killed) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                killer,
                "QuestService.onEntityKilled"
        );
        ResourceLocation killedId = BuiltInRegistries.ENTITY_TYPE.getKey(killed.getType());
        List<QuestDefinition> matchingKillQuests = QuestRepository.all().stream()
                .filter(definition -> "kill_entity".equals(definition.objectiveType())
                        || "kill_entities".equals(definition.objectiveType()))
                .toList();
        for (QuestDefinition definition : matchingKillQuests) {
            // Only the first matching target of a quest is credited, even if several of its
            // targets match the same entity type.
            QuestKillTarget matchedTarget = definition.objectiveKillTargets().stream()
                    .filter(target -> target.matches(killedId))
                    .findFirst()
                    .orElse(null);
            if (matchedTarget == null
                    || !isActive(killer, definition)
                    || !QuestTargetingService.acceptsKillCredit(killer, definition, killed)
                    || BossActionBudgetService.hasConfiguredSuccessor(
                            definition.id(),
                            killedId
                    )) {
                continue;
            }
            if (!QuestProgress.creditDeath(killer, definition.id(), killed.getUUID())) {
                continue;
            }
            MegaCore.LOGGER.info(
                    "World quest kill quest={} entity={} dimension={} actor={}",
                    definition.id(),
                    killed.getUUID(),
                    killed.level().dimension().location(),
                    killer.getUUID()
            );
            // The killed entity's block coordinates become the defeated target passed on to the
            // reward chest unlock at completion.
            QuestTarget defeatedTarget = new QuestTarget(
                    killed.level().dimension().location(),
                    killed.blockPosition().getX(),
                    killed.blockPosition().getY(),
                    killed.blockPosition().getZ()
            );
            progressKillQuest(killer, definition, matchedTarget, defeatedTarget);
            // Once the objective is complete, discard the quest's other owned targets.
            if (QuestProgress.current(killer, definition.id())
                    >= definition.objectiveCount()) {
                QuestTargetingService.discardOwnedQuestTargetsExcept(
                        killer,
                        definition.id(),
                        killed.getUUID()
                );
            }
        }
    }

    /**
     * Adds one kill to the matched target's own counter, ignoring kills beyond that target's
     * count. It then recomputes total progress as the sum over all targets of each counter capped
     * at its count. Example: targets of 3 zombies and 2 skeletons with objective count 5. A fourth
     * zombie kill is ignored, and after 3 zombies and 1 skeleton the total is 4. Reaching the
     * objective count completes with the defeated position; otherwise progress is synced.
     */
    private static void progressKillQuest(
            ServerPlayer player,
            QuestDefinition definition,
            QuestKillTarget matchedTarget,
            QuestTarget defeatedTarget
    ) {
        ResourceLocation progressId = matchedTarget.entityId();
        int previous = QuestProgress.killCount(
                player,
                definition.id(),
                progressId
        );
        if (previous >= matchedTarget.count()) {
            return;
        }
        QuestProgress.setKillCount(
                player,
                definition.id(),
                progressId,
                previous + 1
        );
        int total = definition.objectiveKillTargets().stream()
                .mapToInt(target -> Math.min(
                        target.count(),
                        QuestProgress.killCount(
                                player,
                                definition.id(),
                                target.entityId()
                        )
                ))
                .sum();
        QuestProgress.setCurrent(player, definition.id(), total);
        if (total >= definition.objectiveCount()) {
            complete(player, definition, defeatedTarget);
        } else {
            syncQuestProgress(player, definition, "");
        }
    }

    /**
     * Updates enhance_item quests with the level just reached, then re-evaluates every campaign
     * power quest. An empty weapon stack changes nothing.
     */
    public static void onItemEnhanced(
            ServerPlayer player,
            ItemStack weapon,
            int enhancementLevel
    ) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestService.onItemEnhanced"
        );
        if (weapon.isEmpty()) {
            return;
        }
        for (QuestDefinition definition : QuestRepository.all()) {
            if ("enhance_item".equals(definition.objectiveType())
                    && isActive(player, definition)) {
                updateEnhancementObjective(player, definition, enhancementLevel);
            }
        }
        updateCampaignPowerObjectives(player);
    }

    /**
     * Runs the campaign power update for each active reach_campaign_power quest.
     */
    private static void updateCampaignPowerObjectives(ServerPlayer player) {
        WeaponProgressData progress = WeaponProgressService.get(player);
        for (QuestDefinition definition : QuestRepository.all()) {
            if ("reach_campaign_power".equals(definition.objectiveType())
                    && isActive(player, definition)) {
                updateCampaignPowerObjective(player, definition, progress);
            }
        }
    }

    /**
     * Progress is the enhancement level of the best weapon for the quest's required weapon and
     * enhancement levels, capped at the required enhancement; the passed progress is replaced by
     * that lookup. Completion is judged by campaignPowerObjectiveSatisfied, so it can happen even
     * when the stored value did not change. Example: with required enhancement 5, a best level of
     * 3 stores 3 and syncs, and a best level of 7 stores 5 and completes.
     */
    private static void updateCampaignPowerObjective(
            ServerPlayer player,
            QuestDefinition definition,
            WeaponProgressData progress
    ) {
        progress = WeaponProgressService.bestFor(
                player,
                definition.objectiveWeaponLevel(),
                definition.objectiveEnhancementLevel()
        );
        int enhancement =
                Math.min(definition.objectiveEnhancementLevel(),
                        progress.enhancementLevel());
        int current = enhancement;
        boolean changed = current != QuestProgress.current(player, definition.id());
        if (changed) {
            QuestProgress.setCurrent(player, definition.id(), current);
        }
        if (campaignPowerObjectiveSatisfied(player, definition)) {
            complete(player, definition);
        } else if (changed) {
            syncAll(player, "");
        }
    }

    /**
     * Satisfied only when the best weapon's progress is initialized and its enhancement level
     * reaches the required one.
     */
    private static boolean campaignPowerObjectiveSatisfied(
            ServerPlayer player,
            QuestDefinition definition
    ) {
        WeaponProgressData progress = WeaponProgressService.bestFor(
                player,
                definition.objectiveWeaponLevel(),
                definition.objectiveEnhancementLevel()
        );
        return progress.initialized()
                && progress.enhancementLevel()
                >= definition.objectiveEnhancementLevel();
    }

    /**
     * Progress only rises: the level, capped at the objective count, is stored when it is higher
     * than the current value. Example: count 10 and stored 4; level 3 leaves 4, and level 12
     * stores 10 and completes.
     */
    private static void updateEnhancementObjective(
            ServerPlayer player,
            QuestDefinition definition,
            int enhancementLevel
    ) {
        int current = Math.min(definition.objectiveCount(), enhancementLevel);
        if (current <= QuestProgress.current(player, definition.id())) {
            return;
        }
        QuestProgress.setCurrent(player, definition.id(), current);
        if (current >= definition.objectiveCount()) {
            complete(player, definition);
        } else {
            syncAll(player, "");
        }
    }

    /**
     * Any rune installation completes every active install_rune quest at progress 1.
     */
    public static void onRuneInstalled(ServerPlayer player) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestService.onRuneInstalled"
        );
        for (QuestDefinition definition : QuestRepository.all()) {
            if ("install_rune".equals(definition.objectiveType())
                    && isActive(player, definition)) {
                QuestProgress.setCurrent(player, definition.id(), 1);
                complete(player, definition);
            }
        }
    }

    /**
     * Completes active unlock_skill quests bound to exactly this skill, then re-reads the spent
     * technique point total for spend_skill_points quests.
     */
    public static void onSkillUnlocked(ServerPlayer player, ResourceLocation skillId) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestService.onSkillUnlocked"
        );
        for (QuestDefinition definition : QuestRepository.all()) {
            if ("unlock_skill".equals(definition.objectiveType())
                    && skillId.equals(definition.objectiveSkill())
                    && isActive(player, definition)) {
                QuestProgress.setCurrent(player, definition.id(), 1);
                complete(player, definition);
            }
        }
        reconcileSpentSkillPointQuests(player);
    }

    /**
     * Event hook that only reconciles spend_skill_points quests.
     */
    public static void onTechniquePointsSpent(ServerPlayer player) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestService.onTechniquePointsSpent"
        );
        reconcileSpentSkillPointQuests(player);
    }

    /**
     * Sets each active spend_skill_points quest to the spent technique points, capped at its
     * count. It completes the quest when the count is reached and otherwise syncs, even when the
     * value is unchanged. Personal quests follow the spent total down as well as up. Party-runtime
     * quests keep the larger of the new and stored values.
     */
    private static void reconcileSpentSkillPointQuests(ServerPlayer player) {
        int spent = ClassSkillService.spentTechniquePoints(player);
        for (QuestDefinition definition : QuestRepository.all()) {
            if (!"spend_skill_points".equals(definition.objectiveType())
                    || !isActive(player, definition)) {
                continue;
            }
            int current = Math.min(definition.objectiveCount(), spent);
            if (definition.usesPartyProgressRuntime()) {
                // Shared party progress never falls below its stored value.
                current = Math.max(
                        current, QuestProgress.current(player, definition.id())
                );
            }
            QuestProgress.setCurrent(player, definition.id(), current);
            if (current >= definition.objectiveCount()) {
                complete(player, definition);
            } else {
                syncAll(player, "");
            }
        }
    }

    /**
     * Counts a skill kill for kill_with_skill quests naming this exact skill, and for every
     * kill_with_class_skill quest whatever the skill. Each kill adds one step, up to the objective
     * count.
     */
    public static void onSkillKill(ServerPlayer player, ResourceLocation skillId) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestService.onSkillKill"
        );
        for (QuestDefinition definition : QuestRepository.all()) {
            boolean exactSkill = "kill_with_skill".equals(definition.objectiveType())
                    && skillId.equals(definition.objectiveSkill());
            boolean anyClassSkill = "kill_with_class_skill".equals(definition.objectiveType());
            // Reads as (neither objective kind matches) or (quest not active), because && binds
            // tighter than ||.
            if (!exactSkill && !anyClassSkill
                    || !isActive(player, definition)) {
                continue;
            }
            int current = Math.min(
                    definition.objectiveCount(),
                    QuestProgress.current(player, definition.id()) + 1
            );
            QuestProgress.setCurrent(player, definition.id(), current);
            if (current >= definition.objectiveCount()) {
                complete(player, definition);
            } else {
                syncAll(player, "");
            }
        }
    }

    /**
     * Counts one use toward every active use_class_skill quest, but only for a skill the player
     * has unlocked; which skill was used is not compared.
     */
    public static void onSkillUsed(ServerPlayer player, ResourceLocation skillId) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestService.onSkillUsed"
        );
        if (!ClassSkillService.isUnlocked(player, skillId)) {
            return;
        }
        for (QuestDefinition definition : QuestRepository.all()) {
            if (!"use_class_skill".equals(definition.objectiveType())
                    || !isActive(player, definition)) {
                continue;
            }
            int current = Math.min(
                    definition.objectiveCount(),
                    QuestProgress.current(player, definition.id()) + 1
            );
            QuestProgress.setCurrent(player, definition.id(), current);
            if (current >= definition.objectiveCount()) {
                complete(player, definition);
            } else {
                syncAll(player, "");
            }
        }
    }

    /**
     * A quest is active for the player only when it is eligible, held and stored as ACTIVE.
     */
    private static boolean isActive(ServerPlayer player, QuestDefinition definition) {
        return isEligible(player, definition)
                && QuestProgress.hasQuest(player, definition.id())
                && QuestProgress.status(player, definition.id()) == QuestStatus.ACTIVE;
    }

    /**
     * Party-runtime quests are eligible for everyone. Any other quest is eligible when it has no
     * required class, or its required class equals the player's tutorial school.
     */
    private static boolean isEligible(ServerPlayer player, QuestDefinition definition) {
        return definition.usesPartyProgressRuntime()
                || (definition.requiredClass() == PlayerClass.NONE
                        || definition.requiredClass()
                                == ClassService.tutorialSchool(player));
    }

    /**
     * Lists, in repository order, the quests in the given category that QuestActivationAuthority
     * would let this NPC role activate for the player.
     */
    public static List<ResourceLocation> availableQuestIdsForNpc(
            ServerPlayer player,
            ResourceLocation npcRoleId,
            QuestCategory requiredCategory
    ) {
        return QuestRepository.all().stream()
                .filter(definition -> category(definition) == requiredCategory)
                .filter(definition -> QuestActivationAuthority.canActivate(
                        player,
                        new QuestActivationIntent.Npc(definition.id(), npcRoleId)
                ))
                .map(QuestDefinition::id)
                .toList();
    }

    public static boolean hasAvailableQuestForNpc(
            ServerPlayer player,
            ResourceLocation npcRoleId,
            QuestCategory requiredCategory
    ) {
        return !availableQuestIdsForNpc(player, npcRoleId, requiredCategory).isEmpty();
    }

    /**
     * An unknown quest id reports LOCKED.
     */
    public static QuestLifecycleState lifecycleState(
            ServerPlayer player,
            ResourceLocation questId
    ) {
        QuestDefinition definition = QuestRepository.get(questId).orElse(null);
        return definition == null
                ? QuestLifecycleState.LOCKED
                : lifecycleState(player, definition);
    }

    /**
     * Gathers the inputs for QuestLifecyclePolicy. Held state, and the stored status (LOCKED when
     * not held). Fresh start: not held, eligible, prerequisite met and readiness satisfied.
     * Repeatable restart: held, COMPLETED, repeatable and the same start checks. Current stage:
     * OBJECTIVE for an unheld quest.
     */
    private static QuestLifecycleState lifecycleState(
            ServerPlayer player,
            QuestDefinition definition
    ) {
        boolean hasQuest = QuestProgress.hasQuest(player, definition.id());
        QuestStatus persistedStatus = hasQuest
                ? QuestProgress.status(player, definition.id())
                : QuestStatus.LOCKED;
        boolean startConditionsSatisfied =
                !hasQuest
                        && isEligible(player, definition)
                        && prerequisiteSatisfied(player, definition)
                        && QuestActivationReadiness.isSatisfied(player, definition);
        boolean repeatableRestartAvailable =
                hasQuest
                        && persistedStatus == QuestStatus.COMPLETED
                        && definition.repeatable()
                        && isEligible(player, definition)
                        && prerequisiteSatisfied(player, definition)
                        && QuestActivationReadiness.isSatisfied(player, definition);
        QuestStagePolicy.Stage activeStage = hasQuest
                ? currentStage(player, definition)
                : QuestStagePolicy.Stage.OBJECTIVE;
        return QuestLifecyclePolicy.resolve(
                hasQuest,
                persistedStatus,
                startConditionsSatisfied,
                repeatableRestartAvailable,
                activeStage
        );
    }

    /**
     * Follow-up work after QuestActivationAuthority activates a quest. With synchronize false only
     * the log line is written. Otherwise the quest is offered for auto-tracking, and its location
     * target is ensured if it became the tracked quest. The player is then synced. For party-state
     * quests, every other online member is also offered the quest for tracking and synced with a
     * party-received notice.
     */
    static void onQuestActivated(
            ServerPlayer player,
            QuestDefinition definition,
            QuestActivationIntent intent,
            boolean synchronize
    ) {
        if (synchronize) {
            automaticallyTrackStartedQuests(player, List.of(definition));
        }
        String notice = "";
        if (synchronize && definition.id().equals(QuestProgress.trackedQuestId(player))) {
            notice = appendNotice(notice, ensureTrackedLocationTarget(player));
        }
        if (synchronize) {
            syncAll(player, notice);
        }
        if (synchronize && QuestProgress.usesPartyState(player, definition.id())) {
            for (ServerPlayer member : PartyContext.onlineMembers(player.getServer())) {
                if (member != player) {
                    automaticallyTrackStartedQuests(member, List.of(definition));
                    syncAll(
                            member,
                            localizedNotice(
                                    "notice.megacore.quest.party_received",
                                    definition.title()
                            )
                    );
                }
            }
        }
        MegaCore.LOGGER.info(
                "{} activated quest {} for player {}",
                intent.getClass().getSimpleName(),
                definition.id(),
                player.getGameProfile().getName()
        );
    }

    /**
     * Picks one active quest from the started list. Order is the tracking policy's automatic
     * priority for its category, then sort order, then id string. It is tracked if the policy lets
     * it replace the tracked quest's category, which is null when nothing is tracked. Returns
     * false for an empty list, no active candidate or a refusal; otherwise it returns
     * trackQuestIfUntracked's result.
     */
    private static boolean automaticallyTrackStartedQuests(
            ServerPlayer player,
            List<QuestDefinition> started
    ) {
        if (started.isEmpty()) {
            return false;
        }
        // Comparing id strings last keeps the choice deterministic when priority and sort order
        // tie.
        QuestDefinition candidate = started.stream()
                .filter(definition -> QuestProgress.status(player, definition.id())
                        == QuestStatus.ACTIVE)
                .min(Comparator
                        .comparingInt((QuestDefinition definition) ->
                                QuestTrackingPolicy.automaticPriority(category(definition)))
                        .thenComparingInt(QuestDefinition::sortOrder)
                        .thenComparing(definition -> definition.id().toString()))
                .orElse(null);
        if (candidate == null
                || !QuestTrackingPolicy.shouldReplaceTrackedQuest(
                        category(candidate),
                        trackedQuestCategory(player)
                )) {
            return false;
        }
        return QuestProgress.trackQuestIfUntracked(player, candidate.id());
    }

    /**
     * Package-visible entry to the same automatic tracking.
     */
    static boolean trackActivatedQuests(
            ServerPlayer player,
            List<QuestDefinition> activated
    ) {
        return automaticallyTrackStartedQuests(player, activated);
    }

    /**
     * Null means nothing is tracked; a tracked id with no definition counts as OTHER.
     */
    @Nullable
    private static QuestCategory trackedQuestCategory(ServerPlayer player) {
        ResourceLocation trackedId = QuestProgress.trackedQuestId(player);
        if (trackedId == null) {
            return null;
        }
        return QuestRepository.get(trackedId)
                .map(QuestService::category)
                .orElse(QuestCategory.OTHER);
    }

    /**
     * The category comes from the quest's page; a quest whose page is unknown falls into OTHER.
     */
    private static QuestCategory category(
            QuestDefinition definition
    ) {
        return QuestPageRepository.get(definition.pageId())
                .map(QuestPageDefinition::category)
                .orElse(QuestCategory.OTHER);
    }

    /**
     * A page is visible when it needs no class or matches the tutorial school. It is also visible
     * when it holds a party-runtime quest the player already has, so party members see pages from
     * other classes.
     */
    private static boolean isEligible(
            ServerPlayer player,
            QuestPageDefinition page
    ) {
        return page.requiredClass() == PlayerClass.NONE
                || page.requiredClass() == ClassService.tutorialSchool(player)
                || QuestRepository.all().stream()
                        .anyMatch(definition -> definition.pageId().equals(page.id())
                                && definition.usesPartyProgressRuntime()
                                && QuestProgress.hasQuest(player, definition.id()));
    }

    /**
     * Completed only when the quest exists, is eligible, is held and is stored as COMPLETED.
     */
    public static boolean isCompleted(ServerPlayer player, ResourceLocation questId) {
        QuestDefinition definition = QuestRepository.get(questId).orElse(null);
        return definition != null
                && isEligible(player, definition)
                && QuestProgress.hasQuest(player, questId)
                && QuestProgress.status(player, questId) == QuestStatus.COMPLETED;
    }

    public static boolean isAwaitingNpcTurnIn(ServerPlayer player, ResourceLocation questId) {
        QuestDefinition definition = QuestRepository.get(questId).orElse(null);
        return definition != null && isAwaitingNpcTurnIn(player, definition);
    }

    public static boolean isReadyForNpcTurnIn(ServerPlayer player, ResourceLocation questId) {
        QuestDefinition definition = QuestRepository.get(questId).orElse(null);
        return definition != null && isReadyForNpcTurnIn(player, definition);
    }

    public static boolean hasReadyQuestForNpc(
            ServerPlayer player,
            ResourceLocation npcRoleId
    ) {
        return readyQuestForNpc(player, npcRoleId).isPresent();
    }

    public static boolean hasReadyQuestForNpc(
            ServerPlayer player,
            ResourceLocation npcRoleId,
            QuestCategory requiredCategory
    ) {
        return readyQuestForNpc(player, npcRoleId, requiredCategory).isPresent();
    }

    public static Optional<ResourceLocation> readyQuestIdForNpc(
            ServerPlayer player,
            ResourceLocation npcRoleId
    ) {
        return readyQuestForNpc(player, npcRoleId).map(QuestDefinition::id);
    }

    /**
     * Returns every ready quest for the NPC role; readyQuestIdForNpc returns only the first in
     * repository order.
     */
    public static List<ResourceLocation> readyQuestIdsForNpc(
            ServerPlayer player,
            ResourceLocation npcRoleId
    ) {
        return QuestRepository.all().stream()
                .filter(definition -> npcRoleId.equals(definition.turnInNpc()))
                .filter(definition -> isReadyForNpcTurnIn(player, definition))
                .map(QuestDefinition::id)
                .toList();
    }

    /**
     * The NPC role must match the quest's turn-in NPC and the lifecycle state must be
     * READY_TO_TURN_IN.
     */
    public static boolean canTurnInQuestToNpc(
            ServerPlayer player,
            ResourceLocation questId,
            ResourceLocation npcRoleId
    ) {
        QuestDefinition definition = QuestRepository.get(questId).orElse(null);
        return definition != null
                && npcRoleId.equals(definition.turnInNpc())
                && lifecycleState(player, definition)
                        == QuestLifecycleState.READY_TO_TURN_IN;
    }

    /**
     * Turns in the first ready quest for the NPC role in repository order. With none, the player
     * is synced with a no-turn-in notice and false is returned.
     */
    public static boolean turnInReadyQuestFromNpc(
            ServerPlayer player,
            ResourceLocation npcRoleId
    ) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestService.turnInReadyQuestFromNpc"
        );
        QuestDefinition definition = readyQuestForNpc(player, npcRoleId).orElse(null);
        if (definition == null) {
            syncAll(player, "@megacore.translate:notice.megacore.quest.no_turn_in");
            return false;
        }
        return turnInQuestFromNpc(player, definition.id(), npcRoleId);
    }

    /**
     * Checks that the quest exists, names this NPC role for turn-in and is ready; otherwise it
     * sends a wrong-turn-in notice. Party-runtime quests complete through completePartyQuest and
     * others through finalizeCompletion. Both reach completePersonalQuest in gameplay mode, which
     * extends cleanup, rewards and sync to the online party for party-state quests.
     */
    public static boolean turnInQuestFromNpc(
            ServerPlayer player,
            ResourceLocation questId,
            ResourceLocation npcRoleId
    ) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestService.turnInQuestFromNpc"
        );
        QuestDefinition definition = QuestRepository.get(questId).orElse(null);
        if (definition == null
                || !npcRoleId.equals(definition.turnInNpc())
                || !isReadyForNpcTurnIn(player, definition)) {
            syncAll(player, "@megacore.translate:notice.megacore.quest.wrong_turn_in");
            return false;
        }
        if (definition.usesPartyProgressRuntime()) {
            completePartyQuest(player, definition);
        } else {
            finalizeCompletion(player, definition, null);
        }
        MegaCore.LOGGER.info(
                "Player {} turned in quest {} to NPC role {}",
                player.getGameProfile().getName(), definition.id(), npcRoleId
        );
        return true;
    }

    /**
     * Requires the quest to allow party NPC actions, the NPC interaction service to authorize the
     * actor for this role, and the quest to be ready for this NPC. The turn-in then runs as the
     * actor's own.
     */
    public static boolean turnInQuestForOnlinePartyFromNpc(
            ServerPlayer actor,
            ResourceLocation questId,
            ResourceLocation npcRoleId
    ) {
        QuestDefinition definition = QuestRepository.get(questId).orElse(null);
        if (definition == null
                || !definition.supportsPartyNpcActions()
                || !NpcInteractionService.authorizesQuestActivation(
                        actor, npcRoleId
                )
                || !canTurnInQuestToNpc(actor, questId, npcRoleId)) {
            return false;
        }
        return turnInQuestFromNpc(actor, questId, npcRoleId);
    }

    private static Optional<QuestDefinition> readyQuestForNpc(
            ServerPlayer player,
            ResourceLocation npcRoleId
    ) {
        return readyQuestForNpc(player, npcRoleId, null);
    }

    /**
     * A null category accepts every category; the first ready quest in repository order wins.
     */
    private static Optional<QuestDefinition> readyQuestForNpc(
            ServerPlayer player,
            ResourceLocation npcRoleId,
            @Nullable QuestCategory requiredCategory
    ) {
        return QuestRepository.all().stream()
                .filter(definition -> npcRoleId.equals(definition.turnInNpc()))
                .filter(definition -> requiredCategory == null
                        || category(definition) == requiredCategory)
                .filter(definition -> isReadyForNpcTurnIn(player, definition))
                .findFirst();
    }

    private static boolean isReadyForNpcTurnIn(
            ServerPlayer player,
            QuestDefinition definition
    ) {
        return lifecycleState(player, definition)
                == QuestLifecycleState.READY_TO_TURN_IN;
    }

    /**
     * True when the quest needs an NPC turn-in, is eligible, held and ACTIVE, and its progress has
     * reached the objective count. Quests without an NPC turn-in never report true, because they
     * complete directly.
     */
    private static boolean isAwaitingNpcTurnIn(
            ServerPlayer player,
            QuestDefinition definition
    ) {
        return definition.requiresNpcTurnIn()
                && isEligible(player, definition)
                && QuestProgress.hasQuest(player, definition.id())
                && QuestProgress.status(player, definition.id()) == QuestStatus.ACTIVE
                && QuestProgress.current(player, definition.id()) >= definition.objectiveCount();
    }

    /**
     * Derives the stage from stored state: completed, objective finished (awaiting NPC turn-in),
     * whether an exit step exists, and whether the player is in the exit step's dimension.
     * QuestStagePolicy combines these.
     */
    static QuestStagePolicy.Stage currentStage(
            ServerPlayer player,
            QuestDefinition definition
    ) {
        boolean completed =
                QuestProgress.hasQuest(player, definition.id())
                        && QuestProgress.status(player, definition.id())
                                == QuestStatus.COMPLETED;
        boolean objectiveFinished = isAwaitingNpcTurnIn(player, definition);
        // Party quests with a finished objective stay at the NPC turn-in stage.
        if (!completed && objectiveFinished && definition.usesPartyProgressRuntime()) {
            return QuestStagePolicy.Stage.TURN_IN;
        }
        QuestExitStepDefinition exitStep = definition.exitStep();
        // Tested against the player's current dimension on every call, so the stage can change as
        // the player travels.
        boolean insideExitDimension = exitStep != null
                && exitStep.contains(player.level().dimension().location());
        return QuestStagePolicy.resolve(
                completed,
                objectiveFinished,
                exitStep != null,
                insideExitDimension
        );
    }

    static boolean isExitStage(ServerPlayer player, QuestDefinition definition) {
        return currentStage(player, definition) == QuestStagePolicy.Stage.EXIT;
    }

    /**
     * Portal guidance uses the HUD wording of the current step.
     */
    static String portalGuidanceHudText(ServerPlayer player, QuestDefinition definition) {
        return rawHudStepText(player, definition);
    }

    /**
     * Adds a step counter to the step text when the quest or its series has more than one step.
     * Example: a quest outside any series with an exit step and an NPC turn-in spans 3 steps; in
     * its exit stage the text is composed with step 2 of 3.
     */
    private static String currentStepText(ServerPlayer player, QuestDefinition definition) {
        String text = rawCurrentStepText(player, definition);
        QuestPresentation presentation = currentPresentation(player, definition);
        if (presentation.totalSteps() <= 1) {
            return text;
        }
        return QuestMarkerText.compose(
                "quest.megacore.presentation.stage",
                Integer.toString(presentation.step()),
                Integer.toString(presentation.totalSteps()),
                text
        );
    }

    /**
     * Computes the step number and step total. Outside a series both come from the quest alone. In
     * a series, the total sums the spans of every resolvable stage, and the step adds the spans of
     * earlier stages to this quest's offset. Example: stages A (span 1) and B (span 3); at B's
     * turn-in stage with an exit step the offset is 3, giving step 4 of 4. Stages without a
     * definition add 0.
     */
    private static QuestPresentation currentPresentation(
            ServerPlayer player,
            QuestDefinition definition
    ) {
        QuestSeriesDefinition series = QuestSeriesRepository.forQuest(definition.id())
                .orElse(null);
        int totalSteps = series == null
                ? presentationStepSpan(definition)
                : series.stages().stream()
                        .map(QuestRepository::get)
                        .flatMap(Optional::stream)
                        .mapToInt(QuestService::presentationStepSpan)
                        .sum();
        int step = presentationStepOffset(player, definition);
        if (series != null) {
            int stageIndex = series.stageIndex(definition.id());
            for (int index = 0; index < stageIndex; index++) {
                step += QuestRepository.get(series.stages().get(index))
                        .map(QuestService::presentationStepSpan)
                        .orElse(0);
            }
        }
        return new QuestPresentation(step, totalSteps);
    }

    /**
     * Party-runtime quests at turn-in show turn-in text first; next, an active portal prompt
     * overrides the stage text. A completed quest shows its objective text, or a shared
     * all-stages-complete string when it has an exit step.
     */
    private static String rawCurrentStepText(ServerPlayer player, QuestDefinition definition) {
        if (definition.usesPartyProgressRuntime()
                && currentStage(player, definition) == QuestStagePolicy.Stage.TURN_IN) {
            return definition.turnInText();
        }
        String portalPrompt = QuestPortalTargetService.prompt(player, definition.id());
        if (portalPrompt != null) {
            return portalPrompt;
        }
        return switch (currentStage(player, definition)) {
            case OBJECTIVE -> QuestWorldTargetProviderRegistry.objectiveText(
                    player, definition, false
            );
            case EXIT -> definition.exitStep().text();
            case TURN_IN -> definition.turnInText();
            case COMPLETED -> definition.exitStep() == null
                    ? definition.objectiveText()
                    : "@megacore.translate:quest.megacore.all_stages_complete";
        };
    }

    /**
     * HUD counterpart of rawCurrentStepText, with the same order of precedence but using the HUD
     * strings.
     */
    private static String rawHudStepText(ServerPlayer player, QuestDefinition definition) {
        if (definition.usesPartyProgressRuntime()
                && currentStage(player, definition) == QuestStagePolicy.Stage.TURN_IN) {
            return definition.turnInHudText();
        }
        String portalPrompt = QuestPortalTargetService.prompt(player, definition.id());
        if (portalPrompt != null) {
            return portalPrompt;
        }
        return switch (currentStage(player, definition)) {
            case OBJECTIVE -> QuestWorldTargetProviderRegistry.objectiveText(
                    player, definition, true
            );
            case EXIT -> definition.exitStep().hudText();
            case TURN_IN -> definition.turnInHudText();
            case COMPLETED -> definition.exitStep() == null
                    ? definition.objectiveHudText()
                    : "@megacore.translate:quest.megacore.all_stages_complete";
        };
    }

    /**
     * Every quest has an objective step, plus one for an exit step and one for an NPC turn-in, so
     * the span is 1 to 3.
     */
    private static int presentationStepSpan(QuestDefinition definition) {
        return 1 + (definition.exitStep() == null ? 0 : 1)
                + (definition.requiresNpcTurnIn() ? 1 : 0);
    }

    /**
     * Objective is step 1 and exit is step 2. Turn-in follows the exit when there is one, making
     * it step 2 or 3. A completed quest reports its last step.
     */
    private static int presentationStepOffset(
            ServerPlayer player,
            QuestDefinition definition
    ) {
        return switch (currentStage(player, definition)) {
            case OBJECTIVE -> 1;
            case EXIT -> 2;
            case TURN_IN -> definition.exitStep() == null ? 2 : 3;
            case COMPLETED -> presentationStepSpan(definition);
        };
    }

    /**
     * Completes a visit when the player is in the target's dimension and within the arrival radius
     * of the target block's centre. Distance is measured horizontally, so height is ignored.
     * Example: target at x 100, z 200 with radius 8; a player at x 104.5, z 205.5 is 4 and 5
     * blocks off, and 16 plus 25 is 41, under 64, so the visit completes. Without a stored target
     * nothing happens.
     */
    private static void updateVisitObjective(
            ServerPlayer player,
            QuestDefinition definition
    ) {
        QuestLocationDefinition location = definition.location();
        QuestTarget target = QuestProgress.target(player, definition.id()).orElse(null);
        if (location == null
                || target == null
                || !player.level().dimension().location().equals(target.dimension())) {
            return;
        }
        // Adding 0.5 measures from the centre of the target block rather than its corner.
        double deltaX = player.getX() - (target.x() + 0.5D);
        double deltaZ = player.getZ() - (target.z() + 0.5D);
        double arrivalRadius = location.arrivalRadiusBlocks();
        if (deltaX * deltaX + deltaZ * deltaZ > arrivalRadius * arrivalRadius) {
            return;
        }

        FastTravelService.discoverQuestLocation(player, definition);
        QuestProgress.setCurrent(player, definition.id(), 1);
        complete(player, definition);
    }

    private static void updatePassiveLocationDiscovery(
            ServerPlayer player,
            QuestDefinition definition
    ) {
        QuestLocationDefinition location = definition.location();
        QuestTarget target = QuestProgress.target(player, definition.id()).orElse(null);
        if (location == null
                || target == null
                || !player.level().dimension().location().equals(target.dimension())) {
            return;
        }
        // Same horizontal arrival test as updateVisitObjective.
        double deltaX = player.getX() - (target.x() + 0.5D);
        double deltaZ = player.getZ() - (target.z() + 0.5D);
        double arrivalRadius = location.arrivalRadiusBlocks();
        if (deltaX * deltaX + deltaZ * deltaZ > arrivalRadius * arrivalRadius) {
            return;
        }
        // Records discovery only; the trigger objective is not progressed here.
        FastTravelService.discoverQuestLocation(player, definition);
    }

    /**
     * Completes a visit quest without the player arriving when a follow-up quest's encounter near
     * the visit's route target was already recorded as defeated. The visit is completed first so
     * successors activate. The follow-up's status is read afterwards, and if it is now ACTIVE its
     * hard hunt anchor is set to the defeat position and its entity binding is cleared. Returns
     * true in that case, which makes tick skip the arrival check.
     */
    private static boolean completeVisitFromRecordedFollowupDefeat(
            ServerPlayer player,
            QuestDefinition definition
    ) {
        QuestLocationDefinition location = definition.location();
        QuestTarget routeTarget = QuestProgress.target(player, definition.id()).orElse(null);
        if (location == null || routeTarget == null || location.anchorFollowupQuests().isEmpty()) {
            return false;
        }
        RecordedFollowupDefeat outcome = recordedFollowupDefeatNear(
                player,
                location,
                routeTarget
        );
        if (outcome == null) {
            return false;
        }
        QuestProgress.setCurrent(player, definition.id(), definition.objectiveCount());
        complete(player, definition);
        QuestDefinition followup = outcome.followup();
        if (QuestProgress.status(player, followup.id()) == QuestStatus.ACTIVE) {
            // Anchor the follow-up at the recorded defeat position.
            QuestProgress.setHuntAnchor(
                    player,
                    followup.id(),
                    outcome.defeat().position()
            );
            QuestProgress.clearTargetEntityBinding(player, followup.id());
        }
        MegaCore.LOGGER.info(
                "Completed visit quest {} for player {} from recorded defeat {} of "
                        + "follow-up {} at {} {} {}",
                definition.id(),
                player.getGameProfile().getName(),
                outcome.defeat().encounterId(),
                followup.id(),
                outcome.defeat().position().x(),
                outcome.defeat().position().y(),
                outcome.defeat().position().z()
        );
        return true;
    }

    /**
     * Searches follow-ups in the location's declared order, skipping unknown quests and those not
     * honoring recorded defeats. Returns the first recorded defeat of any of their kill targets
     * near the route target, or null.
     */
    @Nullable
    private static RecordedFollowupDefeat recordedFollowupDefeatNear(
            ServerPlayer player,
            QuestLocationDefinition location,
            QuestTarget routeTarget
    ) {
        for (ResourceLocation followupId : location.anchorFollowupQuests()) {
            QuestDefinition followup = QuestRepository.get(followupId).orElse(null);
            if (followup == null || !followup.honorRecordedEncounterDefeat()) {
                continue;
            }
            for (QuestKillTarget target : followup.objectiveKillTargets()) {
                WorldQuestEncounterData.RecordedDefeat defeat =
                        QuestEncounterOutcomeService.recordedDefeatNear(
                                player,
                                followup,
                                target,
                                routeTarget
                        ).orElse(null);
                if (defeat != null) {
                    return new RecordedFollowupDefeat(followup, defeat);
                }
            }
        }
        return null;
    }

    private static void complete(ServerPlayer player, QuestDefinition definition) {
        complete(player, definition, null);
    }

    /**
     * Quests that need an NPC turn-in only prepare it here; all others complete fully. The
     * defeated target, when given, is passed on for the reward chest.
     */
    private static void complete(
            ServerPlayer player,
            QuestDefinition definition,
            @Nullable QuestTarget defeatedTarget
    ) {
        if (definition.requiresNpcTurnIn()) {
            prepareNpcTurnIn(player, definition, defeatedTarget);
            return;
        }
        finalizeCompletion(player, definition, defeatedTarget);
    }

    /**
     * Moves a quest whose objective is done into the turn-in stage while it stays ACTIVE. The
     * prepared flag makes repeat calls do nothing, so the chest unlock and notice happen once. The
     * reward chest is unlocked at the defeated target or physical hunt anchor. Route targets are
     * cleared for every online party member of a party-state quest, or for the player alone. A
     * new-task notice with the turn-in text is synced to whoever shares the progress.
     */
    private static void prepareNpcTurnIn(
            ServerPlayer player,
            QuestDefinition definition,
            @Nullable QuestTarget defeatedTarget
    ) {
        if (QuestProgress.turnInPrepared(player, definition.id())) {
            return;
        }
        QuestProgress.setTurnInPrepared(player, definition.id());
        // Only a physical hunt anchor is offered as the chest anchor; a provisional one is not
        // used.
        QuestTarget rewardAnchor = QuestProgress.hasPhysicalHuntAnchor(player, definition.id())
                ? QuestProgress.huntAnchor(player, definition.id()).orElse(null)
                : null;
        QuestRewardChestService.unlock(
                player,
                definition,
                defeatedTarget,
                rewardAnchor
        );
        if (QuestProgress.usesPartyState(player, definition.id())) {
            for (ServerPlayer member : PartyContext.onlineMembers(player.getServer())) {
                QuestProgress.clearTarget(member, definition.id());
            }
        } else {
            QuestProgress.clearTarget(player, definition.id());
        }
        QuestTargetingService.clearQuestTarget(player, definition.id());
        syncQuestProgress(
                player,
                definition,
                QuestMarkerText.compose(
                        "notice.megacore.quest.new_task",
                        displayQuestTitle(definition),
                        currentStepText(player, definition)
                )
        );
        MegaCore.LOGGER.info(
                "Player {} completed objective for quest {} and must turn it in to {}",
                player.getGameProfile().getName(),
                definition.id(),
                definition.turnInNpc()
        );
    }

    private static void finalizeCompletion(
            ServerPlayer player,
            QuestDefinition definition,
            @Nullable QuestTarget defeatedTarget
    ) {
        completePersonalQuest(
                player,
                definition,
                defeatedTarget,
                QuestCompletionPolicy.Mode.GAMEPLAY
        );
    }

    /**
     * Completes a quest through the completion policy for the given mode; any non-COMPLETED
     * decision returns before anything changes. The reward anchor, route target and successor
     * anchor are read before completeAuthorized and the per-recipient cleanup, so later steps use
     * objective-stage values. Recipients are the online party plus the actor for party-state
     * quests, else the actor alone. Activated successors may inherit the route target or get an
     * encounter anchor. Recipients are offered them for tracking and synced when the effects ask.
     */
    private static QuestCompletionResult completePersonalQuest(
            ServerPlayer player,
            QuestDefinition definition,
            @Nullable QuestTarget defeatedTarget,
            QuestCompletionPolicy.Mode mode
    ) {
        QuestCompletionPolicy.Decision decision = completionDecision(
                player, definition, mode
        );
        if (decision.result() != QuestCompletionResult.COMPLETED) {
            return decision.result();
        }
        QuestCompletionPolicy.Effects effects = decision.effects();
        QuestTarget rewardAnchor = effects.unlockRewardChest()
                && QuestProgress.hasPhysicalHuntAnchor(player, definition.id())
                ? QuestProgress.huntAnchor(player, definition.id()).orElse(null) : null;
        QuestTarget completedRouteTarget =
                QuestProgress.target(player, definition.id()).orElse(null);
        QuestTarget successorEncounterAnchor = effects.activateSuccessors()
                ? resolveSuccessorEncounterAnchor(
                        player, definition, completedRouteTarget
                )
                : null;
        QuestProgress.completeAuthorized(
                player,
                definition.id(),
                effects.grantRewardEligibility(),
                COMPLETION_PERMIT
        );
        List<ServerPlayer> recipients = QuestProgress.usesPartyState(player, definition.id())
                ? questRecipients(player) : List.of(player);
        // Here granting the defined reward takes precedence over only marking it accounted.
        for (ServerPlayer recipient : recipients) {
            clearCompletedQuestState(recipient, definition.id());
            if (effects.grantDefinedReward()) {
                giveAvailableRewards(recipient, definition);
            } else if (effects.markRewardAccounted()) {
                QuestProgress.setRewardGiven(recipient, definition.id());
            }
        }
        // The reward chest is unlocked once, for the acting player only.
        if (effects.unlockRewardChest()) {
            QuestRewardChestService.unlock(
                    player,
                    definition,
                    defeatedTarget,
                    rewardAnchor
            );
        }
        List<QuestDefinition> unlocked = effects.activateSuccessors()
                ? QuestActivationAuthority.activateInternalSuccessors(
                        player, definition.id()
                )
                : List.of();
        for (QuestDefinition unlockedDefinition : unlocked) {
            // A successor inherits the completed quest's route target only when the transition
            // policy allows it and a target existed.
            boolean inheritTarget =
                    QuestTransitionPolicy.canInheritLocationTarget(
                            definition,
                            unlockedDefinition
                    ) && completedRouteTarget != null;
            // A successor that does not inherit but uses entity targeting receives the encounter
            // anchor. It is a hard hunt anchor when the completed quest provides physical anchors,
            // and a provisional one otherwise. Anchors are set for the acting player only, while
            // targets below go to every recipient.
            if (!inheritTarget && successorEncounterAnchor != null
                    && QuestTargetingService.usesEntityTargeting(
                            unlockedDefinition
                    )) {
                if (QuestTransitionPolicy.isPhysicalSuccessorAnchor(definition)) {
                    QuestProgress.setHuntAnchor(
                            player,
                            unlockedDefinition.id(),
                            successorEncounterAnchor
                    );
                } else {
                    QuestProgress.setProvisionalHuntAnchor(
                            player,
                            unlockedDefinition.id(),
                            successorEncounterAnchor
                    );
                }
            }
            // Skipped unless the target is inherited, or the completed quest is enter_portal with
            // a stored route target; portal quests pass their target on even when inheritance is
            // not allowed.
            if (!inheritTarget && (!"enter_portal".equals(definition.objectiveType())
                    || completedRouteTarget == null)) {
                continue;
            }
            for (ServerPlayer recipient : recipients) {
                QuestProgress.setTarget(recipient, unlockedDefinition.id(), completedRouteTarget);
            }
        }
        for (ServerPlayer recipient : recipients) {
            automaticallyTrackStartedQuests(recipient, unlocked);
        }
        if (effects.synchronize()) {
            for (ServerPlayer recipient : recipients) {
                String notice = completionNotice(
                        recipient,
                        definition,
                        unlocked,
                        definition.usesPartyProgressRuntime()
                );
                // Each recipient's own tracked location target is ensured, and its notice is added
                // to the completion notice.
                notice = appendNotice(notice, ensureTrackedLocationTarget(recipient));
                syncAll(recipient, notice);
            }
        }
        MegaCore.LOGGER.info(
                "Player {} completed quest {} via {}",
                player.getGameProfile().getName(),
                definition.id(),
                mode
        );
        return QuestCompletionResult.COMPLETED;
    }

    /**
     * Party turn-in uses the same gameplay completion; completePersonalQuest extends it to the
     * party members itself.
     */
    private static void completePartyQuest(
            ServerPlayer actor,
            QuestDefinition definition
    ) {
        completePersonalQuest(
                actor,
                definition,
                null,
                QuestCompletionPolicy.Mode.GAMEPLAY
        );
    }

    /**
     * Copies the online member list into a mutable list and appends the actor when it is not
     * already there, so the actor is a recipient in every case.
     */
    private static List<ServerPlayer> questRecipients(ServerPlayer actor) {
        List<ServerPlayer> result = new java.util.ArrayList<>(
                PartyContext.onlineMembers(actor.getServer())
        );
        if (!result.contains(actor)) {
            result.add(actor);
        }
        return result;
    }

    /**
     * Tells the policy whether the definition exists, whether the player holds the quest, and its
     * status, which is LOCKED for an unknown definition.
     */
    private static QuestCompletionPolicy.Decision completionDecision(
            ServerPlayer player, @Nullable QuestDefinition definition, QuestCompletionPolicy.Mode mode
    ) {
        return QuestCompletionPolicy.decide(mode, new QuestCompletionPolicy.State(
                definition != null,
                definition != null && QuestProgress.hasQuest(player, definition.id()),
                definition == null
                        ? QuestStatus.LOCKED
                        : QuestProgress.status(player, definition.id())
        ));
    }

    /**
     * Clears the quest's terminal guidance state in QuestProgress and its live target in
     * QuestTargetingService.
     */
    private static void clearCompletedQuestState(
            ServerPlayer player, ResourceLocation questId
    ) {
        QuestProgress.clearTerminalGuidanceState(player, questId);
        QuestTargetingService.clearQuestTarget(player, questId);
    }

    /** Clears leftover guidance state of quests that are already completed. */
    private static void reconcileCompletedQuestGuidance(ServerPlayer player) {
        for (QuestDefinition definition : QuestRepository.all()) {
            if (QuestProgress.hasQuest(player, definition.id())
                    && QuestProgress.status(player, definition.id()) == QuestStatus.COMPLETED) {
                QuestProgress.clearTerminalGuidanceState(player, definition.id());
            }
        }
    }

    /**
     * Compared by identity, so only the instance held in COMPLETION_PERMIT passes.
     */
    static boolean ownsCompletionPermit(CompletionPermit permit) {
        return permit == COMPLETION_PERMIT;
    }

    /**
     * Token type whose private constructor limits creation to code inside QuestService.
     */
    static final class CompletionPermit {
        private CompletionPermit() {
        }
    }

    /**
     * Computes where a successor's encounter should be anchored after a completion, or null when
     * the transition policy says the completed quest provides none. Non-physical anchors use the
     * player's current block position. Physical anchors start from the completed route target, or
     * the player's position if there is none. The authored location registry then derives the
     * anchor from that entrance.
     */
    @Nullable
    private static QuestTarget resolveSuccessorEncounterAnchor(
            ServerPlayer player,
            QuestDefinition completed,
            @Nullable QuestTarget completedRouteTarget
    ) {
        if (!QuestTransitionPolicy.canProvideSuccessorAnchor(completed)) {
            return null;
        }
        if (!QuestTransitionPolicy.isPhysicalSuccessorAnchor(completed)) {
            BlockPos position = player.blockPosition();
            return new QuestTarget(
                    player.level().dimension().location(),
                    position.getX(),
                    position.getY(),
                    position.getZ()
            );
        }
        QuestTarget entrance = completedRouteTarget != null
                ? completedRouteTarget
                : new QuestTarget(
                        player.level().dimension().location(),
                        player.blockPosition().getX(),
                        player.blockPosition().getY(),
                        player.blockPosition().getZ()
                );
        return AuthoredQuestLocationRegistry.successorAnchor(
                player,
                completed,
                entrance
        );
    }

    /**
     * Delivers rewards with the full per-reconciliation budget. It warns when party entitlements
     * remain pending, which later reconcilePartyRewards calls deliver.
     */
    private static int giveAvailableRewards(ServerPlayer player, QuestDefinition definition) {
        int rewarded = giveAvailableRewards(
                player,
                definition,
                MAX_PARTY_REWARDS_PER_RECONCILIATION
        );
        int remaining = QuestProgress.pendingRewardCount(player, definition.id());
        if (remaining > 0) {
            MegaCore.LOGGER.warn(
                    "Deferred {} party reward entitlements for {} on quest {} after bounded delivery",
                    remaining,
                    player.getGameProfile().getName(),
                    definition.id()
            );
        }
        return rewarded;
    }

    /**
     * A personal quest gets at most one reward. A party quest delivers up to the smaller of its
     * pending entitlements and the budget, one at a time. Each successful delivery must lower the
     * pending count, or IllegalStateException is thrown, so the loop cannot hand out rewards
     * without consuming entitlements. A failed delivery stops the loop and leaves the rest
     * pending. Example: 40 pending with budget 32 delivers 32 and leaves 8.
     */
    private static int giveAvailableRewards(
            ServerPlayer player,
            QuestDefinition definition,
            int remainingBudget
    ) {
        if (!QuestProgress.usesPartyState(player, definition.id())) {
            return giveOneReward(player, definition) ? 1 : 0;
        }

        int rewarded = 0;
        int claimBudget = partyRewardClaimBudget(
                QuestProgress.pendingRewardCount(player, definition.id()),
                remainingBudget
        );
        while (rewarded < claimBudget) {
            int before = QuestProgress.pendingRewardCount(player, definition.id());
            if (!giveOneReward(player, definition)) {
                break;
            }
            int after = QuestProgress.pendingRewardCount(player, definition.id());
            if (after >= before) {
                throw new IllegalStateException(
                        "Party reward delivery did not consume its authoritative entitlement: "
                                + definition.id()
                );
            }
            rewarded++;
        }
        return rewarded;
    }

    /**
     * Clamps the budget into 0 to MAX_PARTY_REWARDS_PER_RECONCILIATION and the pending count to at
     * least 0, then takes the smaller. Examples: 5 pending with budget 32 gives 5; 40 pending with
     * budget 100 gives 32; -3 pending gives 0; a negative budget gives 0.
     */
    static int partyRewardClaimBudget(int pendingRewards, int remainingBudget) {
        return Math.min(
                Math.max(0, pendingRewards),
                Math.clamp(
                        remainingBudget,
                        0,
                        MAX_PARTY_REWARDS_PER_RECONCILIATION
                )
        );
    }

    /**
     * Delivers one reward and records it. Party quests need a claimable entitlement; personal
     * quests must not be marked as already rewarded. A quest with no reward item, or a count of
     * zero or less, is only recorded, which for a party quest still consumes an entitlement. Any
     * failure before recording returns false and leaves the entitlement pending.
     */
    private static boolean giveOneReward(ServerPlayer player, QuestDefinition definition) {
        boolean partyReward = QuestProgress.usesPartyState(player, definition.id());
        if (partyReward) {
            if (!QuestProgress.canReceiveReward(player, definition.id())) {
                return false;
            }
        } else if (QuestProgress.rewardGiven(player, definition.id())) {
            return false;
        }

        if (definition.rewardItem() != null && definition.rewardCount() > 0) {
            // An id unknown to the item registry resolves to the registry's default item, air, so
            // the stack built next is empty and caught by the check below.
            net.minecraft.world.item.Item rewardItem = BuiltInRegistries.ITEM.get(definition.rewardItem());
            ItemStack reward = new ItemStack(rewardItem, definition.rewardCount());
            if (reward.isEmpty()) {
                MegaCore.LOGGER.error(
                        "Party quest reward {} resolved to an empty item {}; entitlement remains pending",
                        definition.id(),
                        definition.rewardItem()
                );
                return false;
            }
            // The reward stack is bound through the weapon progress service before it is
            // delivered.
            WeaponProgressService.bindWeapon(player, reward);
            if (!deliverRewardAtomically(player, reward)) {
                MegaCore.LOGGER.error(
                        "Could not insert or drop party quest reward {} for {}; entitlement remains pending",
                        definition.id(),
                        player.getGameProfile().getName()
                );
                return false;
            }
        }

        // The entitlement is consumed only after the item has been delivered, so a delivery
        // failure above keeps it for a later attempt.
        if (partyReward && !QuestProgress.consumeRewardEntitlement(player, definition.id())) {
            MegaCore.LOGGER.error(
                    "Delivered party quest reward {} to {} without a pending entitlement to consume",
                    definition.id(),
                    player.getGameProfile().getName()
            );
            return false;
        }
        QuestProgress.setRewardGiven(player, definition.id());
        return true;
    }

    /**
     * Places or drops the whole reward, never splitting it. Coins go to currency storage when it
     * accepts the full count. Other items are first inserted in simulation into the main
     * inventory, and if any remainder would stay, the whole stack is dropped. Otherwise the slots
     * are snapshotted and the real insert runs; a remainder then triggers the restore below.
     * Returns whether the item ended up stored or dropped.
     */
    private static boolean deliverRewardAtomically(
            ServerPlayer player,
            ItemStack reward
    ) {
        // Coins go to currency storage only when it accepts the whole stack.
        if (CurrencyContent.isCoin(reward)
                && CurrencyService.storage(player).accepted(reward.getCount())
                        == reward.getCount()) {
            CurrencyService.insert(player, reward, reward.getCount());
            return true;
        }

        // Wraps only the main inventory, so armour and offhand slots never receive rewards.
        var inventory = new net.neoforged.neoforge.items.wrapper.PlayerMainInvWrapper(
                player.getInventory()
        );
        var simulatedRemainder = net.neoforged.neoforge.items.ItemHandlerHelper
                .insertItemStacked(inventory, reward.copy(), true);
        if (!simulatedRemainder.isEmpty()) {
            // drop returns null when no item entity was created, which counts as a failed
            // delivery.
            return player.drop(reward.copy(), false) != null;
        }

        // Copies of every slot let the inventory be restored exactly if the real insert disagrees
        // with the simulation.
        java.util.List<ItemStack> snapshot =
                new java.util.ArrayList<>(inventory.getSlots());
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            snapshot.add(inventory.getStackInSlot(slot).copy());
        }
        var actualRemainder = net.neoforged.neoforge.items.ItemHandlerHelper
                .insertItemStacked(inventory, reward.copy(), false);
        if (actualRemainder.isEmpty()) {
            return true;
        }
        // The real insert disagreed with the simulation: restore the snapshot and
        // drop the full stack instead.
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            inventory.setStackInSlot(slot, snapshot.get(slot));
        }
        MegaCore.LOGGER.error(
                "Reward inventory simulation drifted for {}; restored snapshot before full-stack drop",
                player.getGameProfile().getName()
        );
        return player.drop(reward.copy(), false) != null;
    }

    /**
     * Delivers pending party rewards across all party-runtime quests with one shared budget of
     * MAX_PARTY_REWARDS_PER_RECONCILIATION. Each quest receives what is left, and the loop stops
     * once the budget is spent. Example: if the first quest delivers 30, the next may deliver at
     * most 2. Leftover entitlements are logged and delivered on later calls from tick or
     * initialization. Returns the number delivered, which initializePlayer reports as recovered
     * rewards.
     */
    private static int reconcilePartyRewards(ServerPlayer player) {
        int rewarded = 0;
        for (QuestDefinition definition : QuestRepository.all()) {
            if (rewarded >= MAX_PARTY_REWARDS_PER_RECONCILIATION) {
                break;
            }
            if (!definition.usesPartyProgressRuntime()
                    || QuestProgress.pendingRewardCount(player, definition.id()) <= 0) {
                continue;
            }
            rewarded += giveAvailableRewards(
                    player,
                    definition,
                    MAX_PARTY_REWARDS_PER_RECONCILIATION - rewarded
            );
        }
        int remaining = totalPendingPartyRewards(player);
        if (remaining > 0) {
            MegaCore.LOGGER.warn(
                    "Deferred {} party reward entitlements for {} after reconciliation budget {}",
                    remaining,
                    player.getGameProfile().getName(),
                    MAX_PARTY_REWARDS_PER_RECONCILIATION
            );
        }
        return rewarded;
    }

    /**
     * Sums pending entitlements in a long and saturates at Integer.MAX_VALUE, so the result cannot
     * overflow an int.
     */
    private static int totalPendingPartyRewards(ServerPlayer player) {
        long total = 0L;
        for (QuestDefinition definition : QuestRepository.all()) {
            if (!definition.usesPartyProgressRuntime()) {
                continue;
            }
            total += QuestProgress.pendingRewardCount(player, definition.id());
            if (total >= Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
        }
        return (int) total;
    }

    /**
     * Progress of a party-state quest is synced to every online party member with the same notice;
     * other quests sync only the actor.
     */
    private static void syncQuestProgress(
            ServerPlayer actor,
            QuestDefinition definition,
            String notice
    ) {
        if (!QuestProgress.usesPartyState(actor, definition.id())) {
            syncAll(actor, notice);
            return;
        }
        for (ServerPlayer member : PartyContext.onlineMembers(actor.getServer())) {
            syncAll(member, notice);
        }
    }

    /**
     * Sets or clears the tracked quest on the player's request. Null clears tracking with an
     * untracked notice. A quest is trackable only when held, ACTIVE, defined and eligible;
     * otherwise a cannot-track notice is sent and tracking is unchanged. A successful change also
     * resolves a location target if the quest has none, and appends that notice.
     */
    public static void setTrackedQuest(
            ServerPlayer player,
            @Nullable ResourceLocation questId
    ) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestService.setTrackedQuest"
        );
        if (questId == null) {
            QuestProgress.setTrackedQuest(player, null);
            syncAll(player, "@megacore.translate:notice.megacore.quest.untracked");
            return;
        }

        QuestDefinition definition = QuestRepository.get(questId).orElse(null);
        if (!QuestProgress.hasQuest(player, questId)
                || QuestProgress.status(player, questId) != QuestStatus.ACTIVE
                || definition == null
                || !isEligible(player, definition)) {
            syncAll(player, "@megacore.translate:notice.megacore.quest.cannot_track");
            return;
        }
        QuestProgress.setTrackedQuest(player, questId);
        String notice = localizedNotice(
                "notice.megacore.quest.tracked", definition.title()
        );
        notice = appendNotice(notice, ensureTrackedLocationTarget(player));
        syncAll(player, notice);
    }

    /**
     * Player request to place a marker for a quest's location. The quest must be defined,
     * eligible, held and ACTIVE, have a location, and be at its objective stage; otherwise a
     * no-location notice is sent. An existing target only gets a marker-exists notice. Otherwise
     * the target is resolved, and if one was stored the quest is tracked when nothing else is. The
     * resolver's notice is synced in every case.
     */
    public static void locateQuestTarget(ServerPlayer player, ResourceLocation questId) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestService.locateQuestTarget"
        );
        QuestDefinition definition = QuestRepository.get(questId).orElse(null);
        if (definition == null
                || !isEligible(player, definition)
                || !QuestProgress.hasQuest(player, questId)
                || QuestProgress.status(player, questId) != QuestStatus.ACTIVE
                || definition.location() == null
                || currentStage(player, definition)
                        != QuestStagePolicy.Stage.OBJECTIVE) {
            syncAll(player, "@megacore.translate:notice.megacore.quest.no_location");
            return;
        }

        QuestTarget existing = QuestProgress.target(player, questId).orElse(null);
        if (existing != null) {
            syncAll(player, localizedNotice(
                    "notice.megacore.quest.marker_exists",
                    definition.location().name()
            ));
            return;
        }
        String notice = resolveQuestLocationTarget(player, definition);
        if (QuestProgress.target(player, questId).isPresent()) {
            QuestProgress.trackQuestIfUntracked(player, questId);
        }
        syncAll(player, notice);
    }

    /**
     * Resolves a target for the tracked quest only when it has no target, has a location, is
     * active and is at its objective stage. Returns the resolver's notice, or an empty string when
     * nothing was attempted.
     */
    private static String ensureTrackedLocationTarget(ServerPlayer player) {
        ResourceLocation trackedId = QuestProgress.trackedQuestId(player);
        if (trackedId == null
                || QuestProgress.target(player, trackedId).isPresent()) {
            return "";
        }
        QuestDefinition definition = QuestRepository.get(trackedId).orElse(null);
        if (definition == null
                || definition.location() == null
                || !isActive(player, definition)
                || currentStage(player, definition)
                        != QuestStagePolicy.Stage.OBJECTIVE) {
            return "";
        }
        return resolveQuestLocationTarget(player, definition);
    }

    /**
     * Tries to store a target for a quest with a location and returns a notice for the outcome;
     * callers read QuestProgress to see whether a target was set. Authored locations resolve
     * through their registry. Structure-tag locations use a shared planned target or queue planner
     * work. A location with neither reports no source. The location must be non-null, which
     * callers check first.
     */
    private static String resolveQuestLocationTarget(
            ServerPlayer player,
            QuestDefinition definition
    ) {
        QuestLocationDefinition location = definition.location();
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>
                dimensionKey = net.minecraft.resources.ResourceKey.create(
                        net.minecraft.core.registries.Registries.DIMENSION,
                        location.dimension()
                );
        net.minecraft.server.level.ServerLevel targetLevel =
                player.getServer().getLevel(dimensionKey);
        if (targetLevel == null) {
            return QuestMarkerText.compose("notice.megacore.quest.dimension_unavailable");
        }
        // The search origin is world spawn when the location asks for it or when the player is in
        // another dimension; otherwise it is the player's own position.
        net.minecraft.core.BlockPos origin = location.searchFromWorldSpawn()
                ? targetLevel.getSharedSpawnPos()
                : player.serverLevel() == targetLevel
                        ? player.blockPosition()
                        : targetLevel.getSharedSpawnPos();
        if (location.authoredLocation() != null) {
            QuestTarget authoredTarget = AuthoredQuestLocationRegistry.resolve(
                    targetLevel,
                    player,
                    definition,
                    origin
            );
            if (authoredTarget == null) {
                // A location still being prepared is reported as pending, not as a failure.
                if (AuthoredQuestLocationRegistry.isPreparing(player, definition)) {
                    return localizedNotice(
                            "notice.megacore.quest.route_preparing",
                            location.name()
                    );
                }
                return localizedNotice(
                        "notice.megacore.quest.location_unavailable",
                        location.name()
                );
            }
            QuestProgress.setTarget(
                    player,
                    definition.id(),
                    authoredTarget
            );
            return localizedNotice(
                    "notice.megacore.quest.location_created",
                    location.name()
            );
        }
        if (location.structureTag() != null) {
            // Spawn-based and interest-point locations can reuse a target already planned for that
            // level.
            if (location.searchFromWorldSpawn() || location.interestPoint() != null) {
                QuestTarget sharedTarget = WorldQuestLocationPlanning.target(
                        targetLevel,
                        definition.id()
                ).orElse(null);
                if (sharedTarget != null) {
                    QuestProgress.setTarget(player, definition.id(), sharedTarget);
                    return localizedNotice(
                            "notice.megacore.quest.route_mapped",
                            location.name()
                    );
                }
            }
            // A terminal failure is checked before requesting work, so a failed location is
            // reported unavailable rather than queued again.
            if (QuestLocationWorkQueue.hasTerminalFailure(
                    targetLevel, definition, player.getUUID()
            )) {
                return localizedNotice(
                        "notice.megacore.quest.location_unavailable", location.name()
                );
            }
            boolean queued = QuestLocationWorkQueue.request(
                    player, definition, targetLevel, origin
            );
            // When the request is not queued, a terminal failure found now is reported as
            // unavailable; any other refusal is reported as still preparing.
            if (!queued
                    && QuestLocationWorkQueue.hasTerminalFailure(
                            targetLevel, definition, player.getUUID()
                    )) {
                return localizedNotice(
                        "notice.megacore.quest.location_unavailable", location.name()
                );
            }
            return localizedNotice(
                    queued
                        ? "notice.megacore.quest.route_preparing"
                        : "notice.megacore.quest.route_still_preparing",
                    location.name()
            );
        }
        return localizedNotice(
                "notice.megacore.quest.location_no_source", location.name()
        );
    }

    /**
     * Joins two notices, ignoring null or blank parts. If either part is a localized wire string,
     * the join is composed with a join key so both parts stay localizable. Plain strings are
     * joined with a full stop, so "Route ready" and "Quest tracked" become "Route ready. Quest
     * tracked".
     */
    private static String appendNotice(String notice, String addition) {
        if (addition == null || addition.isBlank()) {
            return notice;
        }
        if (notice == null || notice.isBlank()) {
            return addition;
        }
        if (QuestMarkerText.isLocalizedWire(notice)
                || QuestMarkerText.isLocalizedWire(addition)) {
            return QuestMarkerText.compose(
                    "notice.megacore.quest.join", notice, addition
            );
        }
        return notice + ". " + addition;
    }

    /**
     * Builds the completion notice. In a series, the next stage is the first unlocked quest of the
     * same series, or else another active stage. When found, it is announced as a new task under
     * the series title; otherwise the completion itself is reported. Other unlocked quests are
     * then added, one by title and several by count. One is announced with a combined
     * completed-and-unlocked key when both titles are localized wire strings and no series stage
     * follows.
     */
    private static String completionNotice(
            ServerPlayer player,
            QuestDefinition completed,
            List<QuestDefinition> unlocked,
            boolean party
    ) {
        QuestSeriesDefinition series =
                QuestSeriesRepository.forQuest(completed.id()).orElse(null);
        QuestDefinition nextSeriesStage = null;
        if (series != null) {
            nextSeriesStage = unlocked.stream()
                    .filter(definition -> series.id().equals(
                            QuestSeriesRepository.forQuest(definition.id())
                                    .map(QuestSeriesDefinition::id)
                                    .orElse(null)))
                    .findFirst()
                    .orElse(null);
            if (nextSeriesStage == null) {
                QuestDefinition active = currentSeriesStage(player, series);
                if (active != null
                        && !active.id().equals(completed.id())
                        && QuestProgress.status(player, active.id()) == QuestStatus.ACTIVE) {
                    nextSeriesStage = active;
                }
            }
        }
        // Effectively final copy for use in the lambda below.
        QuestDefinition selectedNextSeriesStage = nextSeriesStage;
        List<QuestDefinition> external = nextSeriesStage == null
                ? unlocked
                : unlocked.stream()
                        .filter(definition -> !definition.id()
                                .equals(selectedNextSeriesStage.id()))
                        .toList();

        String notice;
        String completedTitle = displayQuestTitle(completed);
        if (nextSeriesStage != null) {
            notice = QuestMarkerText.compose(
                    party
                        ? "notice.megacore.quest.party_new_task"
                        : "notice.megacore.quest.new_task",
                    series.title(),
                    currentStepText(player, nextSeriesStage)
            );
        } else {
            notice = localizedNotice(
                    party
                        ? "notice.megacore.quest.party_completed"
                        : "notice.megacore.quest.completed",
                    completedTitle
            );
        }
        // Titles are taken after series titles replace stage titles, so several unlocked stages of
        // one series are counted once.
        List<String> externalTitles = external.stream()
                .map(QuestService::displayQuestTitle)
                .distinct()
                .toList();
        if (externalTitles.size() == 1) {
            if (QuestMarkerText.isLocalizedWire(completedTitle)
                    && QuestMarkerText.isLocalizedWire(externalTitles.getFirst())
                    && nextSeriesStage == null) {
                notice = QuestMarkerText.compose(
                        party
                            ? "notice.megacore.quest.party_completed_and_unlocked"
                            : "notice.megacore.quest.completed_and_unlocked",
                        completedTitle,
                        externalTitles.getFirst()
                );
            } else {
                notice = appendNotice(
                        notice,
                        localizedNotice(
                                "notice.megacore.quest.unlocked",
                                externalTitles.getFirst()
                        )
                );
            }
        } else if (externalTitles.size() > 1) {
            notice = appendNotice(
                    notice,
                    QuestMarkerText.compose(
                            "notice.megacore.quest.multiple_unlocked",
                            Integer.toString(externalTitles.size())
                    )
            );
        }
        return notice;
    }

    private static String localizedNotice(String key, String value) {
        return QuestMarkerText.compose(key, value);
    }

    /**
     * Quests in a series show the series title in place of their own.
     */
    private static String displayQuestTitle(QuestDefinition definition) {
        return QuestSeriesRepository.forQuest(definition.id())
                .map(QuestSeriesDefinition::title)
                .orElse(definition.title());
    }

    /**
     * Step number and total for the current step, both counted from 1; built by
     * currentPresentation.
     */
    private record QuestPresentation(int step, int totalSteps) {
    }

    /**
     * Pairs a follow-up quest with the recorded defeat that satisfies it.
     */
    private record RecordedFollowupDefeat(
            QuestDefinition followup,
            WorldQuestEncounterData.RecordedDefeat defeat
    ) {
    }

    /** Whether the stored quest target is the marker baseline for this stage and target kind. */
    static boolean usesStoredTargetBaseline(
            QuestStagePolicy.Stage stage,
            QuestWorldTargetDefinition.Kind kind,
            boolean hasProducerIntent
    ) {
        // The stored target serves as a marker baseline only during the objective stage.
        if (stage != QuestStagePolicy.Stage.OBJECTIVE) {
            return false;
        }
        // NPC and semantic targets never use the stored target. A provider target uses it only
        // without a producer intent, and every other kind uses it.
        if (kind != QuestWorldTargetDefinition.Kind.NPC
                && kind != QuestWorldTargetDefinition.Kind.SEMANTIC) {
            return kind != QuestWorldTargetDefinition.Kind.PROVIDER || !hasProducerIntent;
        }
        return false;
    }

    /** Same as the three-argument form with no location being materialized. */
    static boolean allowsTargetlessSnapshot(
            QuestDefinition definition,
            QuestStagePolicy.Stage stage
    ) {
        return allowsTargetlessSnapshot(definition, stage, false);
    }

    /** Semantic targets, materializing locations and pending providers may sync without a
     * concrete target during the objective stage. */
    static boolean allowsTargetlessSnapshot(
            QuestDefinition definition,
            QuestStagePolicy.Stage stage,
            boolean locationMaterializing
    ) {
        if (stage != QuestStagePolicy.Stage.OBJECTIVE) {
            return false;
        }
        return definition.worldTarget().kind()
                        == QuestWorldTargetDefinition.Kind.SEMANTIC
                || (definition.worldTarget().kind()
                                == QuestWorldTargetDefinition.Kind.LOCATION
                        && locationMaterializing)
                || (definition.worldTarget().kind()
                                == QuestWorldTargetDefinition.Kind.PROVIDER
                        && definition.worldTarget().pendingReason() != null);
    }

    /**
     * A location counts as failed only at the objective stage, and only for a quest whose authored
     * location reference has no current record and whose unfinished record is in the FAILED
     * lifecycle. Quests without an authored reference never fail here.
     */
    private static boolean locationFailed(
            ServerPlayer player, QuestDefinition definition
    ) {
        if (currentStage(player, definition) != QuestStagePolicy.Stage.OBJECTIVE) {
            return false;
        }
        return AuthoredLocationQuestReferences.spec(definition)
                .filter(spec -> AuthoredLocationAuthority.currentRef(
                        player.getServer(), spec
                ).isEmpty())
                .flatMap(spec -> AuthoredLocationAuthority.unfinished(
                        player.getServer(), spec.definitionId()
                ))
                .map(record -> record.lifecycle() == LocationLifecycle.FAILED)
                .orElse(false);
    }

    /**
     * Applies only to LOCATION-kind quests with a location. It is true while the authored registry
     * is preparing the location, or while shared planning for the quest is pending in its
     * dimension.
     */
    private static boolean locationMaterializing(
            ServerPlayer player, QuestDefinition definition
    ) {
        if (definition.worldTarget().kind()
                != QuestWorldTargetDefinition.Kind.LOCATION
                || definition.location() == null) {
            return false;
        }
        if (AuthoredQuestLocationRegistry.isPreparing(player, definition)) {
            return true;
        }
        net.minecraft.server.level.ServerLevel level = player.getServer().getLevel(
                net.minecraft.resources.ResourceKey.create(
                        net.minecraft.core.registries.Registries.DIMENSION,
                        definition.location().dimension()
                )
        );
        return level != null
                && WorldQuestLocationPlanning.isPending(level, definition.id());
    }

    /**
     * Concrete guidance means at least one entity or block target.
     */
    static boolean hasConcreteGuidance(
            com.elneren.megacore.network.QuestGuidancePayload guidance
    ) {
        return !guidance.entityTargets().isEmpty()
                || !guidance.blockTargets().isEmpty();
    }

    /**
     * Builds and sends the full quest state for one player. The notice is observed first, even
     * when a reentrant sync is blocked. Between beginQuestSync and endQuestSync, paired by the
     * finally block on every exit, targeting state is refreshed. Each held, eligible quest or
     * series yields a journal entry, plus a marker when it has an active target, and the tracked
     * quest's guidance is checked. A tracked quest with no concrete guidance that may not be
     * targetless blocks the sync. Early returns also skip the trailing skill, NPC marker and fast
     * travel syncs.
     */
    public static void syncAll(ServerPlayer player, String notice) {
        QuestNoticeService.observe(player);
        if (QuestTargetingService.blocksReentrantQuestSync(player)) {
            return;
        }
        ResourceLocation trackedId = QuestProgress.trackedQuestId(player);
        // Pages the player cannot see are dropped. Each page's quest count uses the tutorial
        // school and throws ArithmeticException if it exceeds the int range.
        List<QuestSyncPayload.Page> pages = QuestPageRepository.all().stream()
                .filter(page -> isEligible(player, page))
                .map(page -> new QuestSyncPayload.Page(
                        page.id().toString(),
                        page.title(),
                        page.description(),
                        page.icon().toString(),
                        page.accentColor(),
                        Math.toIntExact(QuestRepository.countForPage(
                                page.id(), ClassService.tutorialSchool(player))),
                        page.journalParent() == null
                                ? "" : page.journalParent().toString(),
                        page.journalOrder()
                ))
                .toList();
        // Guidance begins for the tracked quest only when it is ACTIVE and defined, and with no
        // quest otherwise.
        QuestDefinition preResolutionDefinition = trackedId == null
                || QuestProgress.status(player, trackedId) != QuestStatus.ACTIVE
                ? null
                : QuestRepository.get(trackedId).orElse(null);
        ResourceLocation preResolutionQuestId =
                preResolutionDefinition == null ? null : trackedId;
        QuestGuidanceService.beginQuestSync(
                player, preResolutionQuestId, null
        );
        try {
            // When the targeting refresh reports false, nothing is sent.
            if (!QuestTargetingService.syncCurrent(player)) {
                return;
            }
            QuestPortalTargetService.publishCurrent(player);
            List<QuestSyncPayload.Entry> entries = new java.util.ArrayList<>();
            List<QuestSyncPayload.Marker> markers = new java.util.ArrayList<>();
            java.util.Set<ResourceLocation> emittedSeries = new HashSet<>();
            for (QuestDefinition storedDefinition : QuestRepository.all()) {
                QuestSeriesDefinition series = QuestSeriesRepository.forQuest(
                        storedDefinition.id()).orElse(null);
                // A series yields one entry, at its first stage met in repository order; later
                // stages of the same series are skipped.
                if (series != null && !emittedSeries.add(series.id())) {
                    continue;
                }
                // A series entry shows its active stage, or else its latest held stage.
                QuestDefinition definition = series == null
                        ? storedDefinition : currentSeriesStage(player, series);
                if (definition == null
                        || !isEligible(player, definition)
                        || !QuestProgress.hasQuest(player, definition.id())) {
                    continue;
                }
                QuestStagePolicy.Stage stage = currentStage(player, definition);
                NpcLocationData.Location npcTargetLocation =
                        NpcQuestTargetService.rememberedLocation(
                                player, definition, stage
                        );
                boolean npcRoute = npcTargetLocation != null;
                boolean turnInRoute = stage == QuestStagePolicy.Stage.TURN_IN
                        && npcRoute;
                // A series counts as tracked when any of its stages is the tracked quest.
                boolean tracked = series == null
                        ? definition.id().equals(trackedId)
                        : trackedId != null && series.stages().contains(trackedId);
                QuestPortalEndpoint portalRoute = tracked
                        ? QuestPortalTargetService.selected(player, definition.id())
                        : null;
                boolean portalRouting = tracked
                        && QuestPortalTargetService.routing(player, definition.id());
                boolean portalWaiting = portalRouting
                        && QuestPortalTargetService.waiting(player, definition.id());
                boolean producerIntent = tracked
                        && QuestGuidanceService.hasProducerTargetIntent(player, definition.id());
                // Target precedence: portal routing uses the selected portal endpoint, and an NPC
                // route uses the remembered NPC position. A tracked portal-route objective shows
                // no coordinate. Otherwise the stored target is used only when it is the baseline
                // for this stage and target kind.
                QuestTarget target;
                if (portalRouting) {
                    target = portalRoute == null ? null : portalRoute.target();
                } else if (npcRoute) {
                    target = npcTarget(npcTargetLocation);
                } else if (tracked
                        && stage == QuestStagePolicy.Stage.OBJECTIVE
                        && QuestPortalRouteRegistry.forQuest(definition.id()) != null) {
                    // A tracked portal-route objective exposes no stored coordinate.
                    target = null;
                } else if (usesStoredTargetBaseline(
                        stage, definition.worldTarget().kind(), producerIntent
                )) {
                    target = QuestProgress.target(player, definition.id()).orElse(null);
                } else {
                    target = null;
                }
                // Required-route trigger quests at the objective stage carry their arrival radius
                // so the marker can hide on arrival; every other marker sends a radius of 0.
                boolean hideAtArrival = !portalRouting
                        && !turnInRoute
                        && stage == QuestStagePolicy.Stage.OBJECTIVE
                        && "trigger_event".equals(definition.objectiveType())
                        && definition.location() != null
                        && definition.location().requiredRoute();
                int arrivalRadiusBlocks = hideAtArrival
                        ? definition.location().arrivalRadiusBlocks() : 0;
                // Marker name precedence: portal prompt, then turn-in HUD text, then objective HUD
                // text for NPC routes, then exit step HUD text, then the location name or
                // objective text.
                String markerName = portalRouting
                        ? QuestPortalTargetService.prompt(player, definition.id())
                        : stage == QuestStagePolicy.Stage.TURN_IN
                        ? definition.turnInHudText()
                        : npcRoute
                        ? definition.objectiveHudText()
                        : stage == QuestStagePolicy.Stage.EXIT
                        ? definition.exitStep().hudText()
                        : coordinateMarkerName(definition);
                // At turn-in a quest is locatable only through an NPC route or a producer intent.
                // In other stages a location, a target, an NPC route or a producer intent is
                // enough. A waiting portal route and a failed location both turn it off.
                boolean locatable = stage == QuestStagePolicy.Stage.TURN_IN
                        ? turnInRoute || producerIntent
                        : definition.location() != null || target != null || npcRoute
                                || producerIntent;
                if (portalWaiting) {
                    locatable = false;
                }
                boolean locationFailed = stage == QuestStagePolicy.Stage.OBJECTIVE
                        && locationFailed(player, definition);
                // A failed location also hides the target and swaps both step texts for the
                // failure strings.
                if (locationFailed) {
                    locatable = false;
                    target = null;
                }
                QuestPresentation presentation = currentPresentation(player, definition);
                boolean killObjective = QuestTargetingService.isKillObjective(definition);
                // Objective rows are sent only at the objective stage and never during portal
                // routing.
                java.util.List<QuestSyncPayload.ObjectiveRow> objectiveRows =
                        portalRouting || stage != QuestStagePolicy.Stage.OBJECTIVE
                        ? List.of() : objectiveRows(player, definition);
                // The HUD step text is left empty when objective rows are present and registered
                // to replace acquisition text. The target label and progress display are turned
                // off during portal routing.
                entries.add(new QuestSyncPayload.Entry(
                        definition.id().toString(),
                        definition.pageId().toString(),
                        series == null ? definition.title() : series.title(),
                        series == null ? definition.hudTitle() : series.hudTitle(),
                        series == null || series.description().isBlank()
                                ? definition.description() : series.description(),
                        definition.instructions(),
                locationFailed
                        ? "@megacore.translate:quest.megacore.location_failed.description"
                        : currentStepText(player, definition),
                locationFailed
                        ? "@megacore.translate:quest.megacore.location_failed.hud"
                        : stage == QuestStagePolicy.Stage.OBJECTIVE
                        && !objectiveRows.isEmpty()
                        && QuestObjectiveRowRegistry.replacesAcquisitionText(definition.id())
                        ? ""
                        : rawHudStepText(player, definition),
                !portalRouting && (QuestHudPresentationPolicy.usesTargetLabel(
                        stage, killObjective)
                        || stage == QuestStagePolicy.Stage.OBJECTIVE
                                && definition.worldTarget().kind()
                                        == QuestWorldTargetDefinition.Kind.PROVIDER),
                !portalRouting && QuestHudPresentationPolicy.showsProgress(
                        stage, killObjective,
                        definition.objectiveCount()),
                presentation.step(),
                presentation.totalSteps(),
                definition.objectiveIcon().toString(),
                definition.objectivePortrait() == null
                        ? "" : definition.objectivePortrait().toString(),
                QuestProgress.current(player, definition.id()),
                definition.objectiveCount(),
                QuestProgress.status(player, definition.id()).name(),
                definition.rewardItem() == null
                        ? "" : definition.rewardItem().toString(),
                definition.rewardCount(),
                tracked,
                locatable,
                        markerName,
                        objectiveRows
                ));

                // Markers are emitted only for ACTIVE quests that ended up with a target.
                if (target != null
                        && QuestProgress.status(player, definition.id()) == QuestStatus.ACTIVE) {
                    // Falls back to a fixed colour when the quest's page is unknown.
                    int accentColor = QuestPageRepository.get(definition.pageId())
                            .map(QuestPageDefinition::accentColor)
                            .orElse(0xFFD6A84B);
                    markers.add(new QuestSyncPayload.Marker(
                            definition.id().toString(),
                            definition.pageId().toString(),
                            markerName,
                            target.dimension().toString(),
                            target.x(),
                            target.y(),
                            target.z(),
                            accentColor,
                            QuestProgress.status(player, definition.id()).name(),
                            tracked,
                            turnInRoute,
                            hideAtArrival,
                            arrivalRadiusBlocks
                    ));
                }
            }
            // Guidance follows the first tracked entry with ACTIVE status; that quest's tracked
            // marker, if any, becomes the guidance baseline.
            QuestSyncPayload.Entry trackedEntry = entries.stream()
                    .filter(QuestSyncPayload.Entry::tracked)
                    .filter(entry -> QuestStatus.ACTIVE.name().equals(entry.status()))
                    .findFirst()
                    .orElse(null);
            ResourceLocation guidanceQuestId = trackedEntry == null
                    ? null
                    : ResourceLocation.tryParse(trackedEntry.id());
            QuestSyncPayload.Marker baselineMarker = guidanceQuestId == null
                    ? null
                    : markers.stream()
                    .filter(QuestSyncPayload.Marker::tracked)
                    .filter(marker -> marker.questId().equals(guidanceQuestId.toString()))
                    .findFirst()
                    .orElse(null);
            CampaignPowerSnapshot power = CampaignPowerService.snapshot(player);
            QuestGuidanceService.updateQuestSyncBaseline(
                    player, guidanceQuestId, baselineMarker
            );
            com.elneren.megacore.network.QuestGuidancePayload guidanceSnapshot =
                    QuestGuidanceService.snapshotForQuestSync(player);
            QuestDefinition guidanceDefinition = guidanceQuestId == null
                    ? null
                    : QuestRepository.get(guidanceQuestId).orElse(null);
            // Blind-sync guard: a tracked active quest with no entity or block guidance passes
            // only in three cases: its location failed, its portal route is waiting, or
            // allowsTargetlessSnapshot accepts its stage and materializing state. Otherwise the
            // whole payload is withheld.
            if (guidanceDefinition != null
                    && !hasConcreteGuidance(guidanceSnapshot)
                    && !locationFailed(player, guidanceDefinition)
                    && !QuestPortalTargetService.waiting(
                            player, guidanceDefinition.id()
                    )
                    && !allowsTargetlessSnapshot(
                            guidanceDefinition,
                            currentStage(player, guidanceDefinition),
                            locationMaterializing(
                                    player, guidanceDefinition
                            )
                    )) {
                // put returns the previous entry, so the error is logged once per newly blocked
                // quest rather than on every sync.
                if (!guidanceDefinition.id().equals(
                        LAST_BLIND_TARGET_VIOLATIONS.put(
                                player.getUUID(),
                                guidanceDefinition.id()
                        )
                )) {
                    MegaCore.LOGGER.error(
                            "Blocked blind quest sync for active quest {} and player {}: "
                                    + "declared {} target resolved no coordinate, entity, or block",
                            guidanceDefinition.id(),
                            player.getGameProfile().getName(),
                            guidanceDefinition.worldTarget().kind()
                    );
                }
                return;
            }
            // A successful sync clears the blocked record, so a later block of the same quest is
            // logged again.
            LAST_BLIND_TARGET_VIOLATIONS.remove(player.getUUID());
            QuestSyncPayload payload = new QuestSyncPayload(
                    pages,
                    entries,
                    markers,
                    guidanceSnapshot,
                    new QuestSyncPayload.Power(
                    power.managed(),
                    power.act(),
                    power.chapter(),
                    power.campaignComplete(),
                    power.nextQuestTitle(),
                    power.entryWeaponMinimum(),
                    power.entryWeaponMaximum(),
                    power.entryEnhancementMinimum(),
                    power.entryEnhancementMaximum(),
                    power.weaponFloor(),
                    power.enhancementFloor(),
                    power.weaponCap()
                    ),
                    QuestNoticeService.operationalNotice(notice)
            );
            PacketDistributor.sendToPlayer(player, payload);
            // Records the rows actually sent, for active entries only, so refreshObjectiveRows can
            // compare against them.
            HashMap<String, List<QuestSyncPayload.ObjectiveRow>> sentRows =
                    new HashMap<>();
            for (QuestSyncPayload.Entry entry : entries) {
                if (QuestStatus.ACTIVE.name().equals(entry.status())
                        && !entry.objectiveRows().isEmpty()) {
                    sentRows.put(entry.id(), entry.objectiveRows());
                }
            }
            QuestObjectiveRowSync.sent(player, sentRows);
            logRouteSync(player, guidanceQuestId, guidanceSnapshot);
        } finally {
            QuestGuidanceService.endQuestSync(player);
        }
        // These follow-up syncs run only after the quest payload was sent.
        ClassSkillService.sync(player);
        NpcQuestMarkerService.sync(player);
        FastTravelService.sync(player, "");
    }

    /**
     * Drops both per-player diagnostic records, so the next sync logs its route state and any
     * blocked sync afresh.
     */
    static void forgetRouteDiagnostic(UUID playerId) {
        LAST_ROUTE_SYNC_DIAGNOSTICS.remove(playerId);
        LAST_BLIND_TARGET_VIOLATIONS.remove(playerId);
    }

    /**
     * Logs the route state only when the pipe-joined state string for the player differs from the
     * last one logged.
     */
    private static void logRouteSync(
            ServerPlayer player,
            @Nullable ResourceLocation trackedQuestId,
            com.elneren.megacore.network.QuestGuidancePayload guidance
    ) {
        String target = routeDiagnosticTarget(guidance);
        String tracked = trackedQuestId == null ? "<none>" : trackedQuestId.toString();
        String guidanceQuest = guidance.questId().isBlank()
                ? "<none>"
                : guidance.questId();
        String state = tracked
                + '|' + guidance.epoch()
                + '|' + guidance.revision()
                + '|' + guidance.mode()
                + '|' + guidanceQuest
                + '|' + target;
        if (state.equals(LAST_ROUTE_SYNC_DIAGNOSTICS.put(player.getUUID(), state))) {
            return;
        }
        MegaCore.LOGGER.info(
                "Quest route server sync: player={}, tracked={}, guidance={}/{}/{}/{}, "
                        + "target={}",
                player.getGameProfile().getName(),
                tracked,
                guidance.epoch(),
                guidance.revision(),
                guidance.mode(),
                guidanceQuest,
                target
        );
    }

    private static String routeDiagnosticTarget(
            com.elneren.megacore.network.QuestGuidancePayload guidance
    ) {
        com.elneren.megacore.network.QuestGuidancePayload.BlockTarget block =
                QuestGuidanceProjection.routeBlock(guidance).orElse(null);
        if (block != null) {
            return block.dimension() + "@"
                    + block.x() + ","
                    + block.y() + ","
                    + block.z();
        }
        com.elneren.megacore.network.QuestGuidancePayload.EntityTarget entity =
                QuestGuidanceProjection.primaryEntity(guidance).orElse(null);
        if (entity == null) {
            return "<none>";
        }
        return entity.dimension() + "@"
                + entity.x() + ","
                + entity.y() + ","
                + entity.z();
    }

    /**
     * Builds notification states keyed by quest id or series id, keeping repository order through
     * a LinkedHashMap. Each state carries the subject, the id of the quest shown, a status string,
     * the quest or series title and the objective icon. Ineligible quests are skipped, and the
     * status starts as the lifecycle state name.
     */
    public static Map<String, QuestNoticeTransitions.State> notificationStates(
            ServerPlayer player
    ) {
        var result = new java.util.LinkedHashMap<String, QuestNoticeTransitions.State>();
        // A series is reported as one subject.
        for (QuestDefinition stored : QuestRepository.all()) {
            QuestSeriesDefinition series = QuestSeriesRepository.forQuest(stored.id()).orElse(null);
            String subject = series == null ? stored.id().toString() : series.id().toString();
            if (result.containsKey(subject)) {
                continue;
            }
            QuestDefinition definition = series == null
                    ? stored
                    : currentSeriesStage(player, series);
            if (series != null) {
                // An unstarted or finished series is represented by its first available stage.
                if (definition == null
                        || QuestProgress.status(player, definition.id()) == QuestStatus.COMPLETED) {
                    QuestDefinition available = series.stages().stream()
                            .map(id -> com.elneren.megacore.quest.QuestRepository.get(id).orElse(null))
                            .filter(java.util.Objects::nonNull)
                            .filter(d -> lifecycleState(player, d) == QuestLifecycleState.AVAILABLE)
                            .findFirst()
                            .orElse(null);
                    if (available != null) {
                        definition = available;
                    }
                }
            }
            if (definition == null || !isEligible(player, definition)) {
                continue;
            }
            String status = lifecycleState(player, definition).name();
            if (QuestProgress.hasQuest(player, definition.id())
                    && QuestProgress.status(player, definition.id()) == QuestStatus.COMPLETED) {
                // A completed stage other than the series' last reads as WAITING for the next one;
                // a completed last stage, or a quest outside any series, reads COMPLETED.
                status = series != null && !series.stages().getLast().equals(definition.id())
                        ? "WAITING" : "COMPLETED";
            }
            // Only the first stage of a series is reported as available.
            if (series != null && status.equals("AVAILABLE")
                    && !series.stages().getFirst().equals(definition.id())) {
                status = "WAITING";
            }
            // Locked quests are not reported.
            if (status.equals("LOCKED")) {
                continue;
            }
            result.put(subject, new com.elneren.megacore.notification.QuestNoticeTransitions.State(
                    subject,
                    definition.id().toString(),
                    status,
                    series == null ? definition.title() : series.title(),
                    definition.objectiveIcon().toString()
            ));
        }
        return result;
    }

    /**
     * Returns the first stage in series order that the player holds as ACTIVE. Failing that, it
     * returns the latest held stage, found by walking backwards, or null. A held stage without a
     * definition also yields null.
     */
    @Nullable
    private static QuestDefinition currentSeriesStage(
            ServerPlayer player,
            QuestSeriesDefinition series
    ) {
        for (ResourceLocation questId : series.stages()) {
            QuestDefinition definition = QuestRepository.get(questId).orElse(null);
            if (definition != null
                    && QuestProgress.hasQuest(player, questId)
                    && QuestProgress.status(player, questId) == QuestStatus.ACTIVE) {
                return definition;
            }
        }
        for (int index = series.stages().size() - 1; index >= 0; index--) {
            ResourceLocation questId = series.stages().get(index);
            if (QuestProgress.hasQuest(player, questId)) {
                return QuestRepository.get(questId).orElse(null);
            }
        }
        return null;
    }

    /**
     * Coordinate markers are named after the location, or after the objective text when there is
     * none.
     */
    private static String coordinateMarkerName(QuestDefinition definition) {
        return definition.location() == null
                ? definition.objectiveText()
                : definition.location().name();
    }

    /**
     * Converts a remembered NPC location to block coordinates in its dimension; null stays null.
     */
    @Nullable
    private static QuestTarget npcTarget(
            @Nullable NpcLocationData.Location location
    ) {
        if (location == null) {
            return null;
        }
        net.minecraft.core.BlockPos position = location.position();
        return new QuestTarget(
                location.dimension(),
                position.getX(),
                position.getY(),
                position.getZ()
        );
    }
}
