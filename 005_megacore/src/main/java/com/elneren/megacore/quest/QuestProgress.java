/*
 * Keeps each player's quest progress as NBT under the player's persistent data, with one compound
 * per quest id in an entries map. For quests whose definition uses the party progress runtime,
 * status, step, kill counts and encounter data go to the server level's PartyQuestData, keyed by
 * the player's party id. Access goes through root(), which creates the root and runs the legacy
 * migration. State reads and writes then go through state(), stateForWrite() or stateIfPresent(),
 * which compare the personal entry with the party's current guidance epoch and wipe it when the
 * cycle changed. Activation and completion need permits from QuestActivationAuthority and
 * QuestService, and many public mutators first ask QuestTargetingService whether provider mutation
 * is allowed. A checkpoint, compare and restore group lets callers detect and undo provider
 * changes outside a quest's target fields.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationQuestReferences;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.location.LocationRef;
import com.elneren.megacore.location.LocationReferenceSpec;
import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.party.WorldPartyData;
import com.elneren.megacore.util.ResourceIds;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public final class QuestProgress {
    /**
     * Key in the player's persistent data that holds the whole progress compound; copy, clear and
     * the checkpoint methods read it directly instead of through root().
     */
    private static final String ROOT_KEY = "megacore:quest_progress";
    private static final String DATA_VERSION = "data_version";
    /**
     * Version that migrateLegacy stamps into the root; a root whose data_version is below it (a
     * missing key reads as 0) is migrated on its next access.
     */
    private static final int CURRENT_DATA_VERSION = 12;
    /**
     * Map from quest id string to that quest's personal state compound.
     */
    private static final String ENTRIES = "entries";
    /**
     * Root-level id of the tracked quest; trackedQuestId only reports it while that quest is
     * present and ACTIVE.
     */
    private static final String TRACKED_QUEST_ID = "tracked_quest_id";
    private static final String STATUS = "status";
    private static final String CURRENT = "current";
    private static final String KILL_COUNTS = "kill_counts";
    private static final String TURN_IN_PREPARED = "turn_in_prepared";
    private static final String REWARD_GIVEN = "reward_given";
    /**
     * Counts transitions into COMPLETED for personal quests; restart and party-cycle resets carry
     * it forward, so everCompleted still answers true afterwards.
     */
    private static final String COMPLETION_COUNT = "completion_count";
    private static final String SYNTHETIC_TEST_STAGE_PREREQUISITE = "synthetic_test_stage_prerequisite";
    /**
     * Together with the epoch key, stamps a personal entry with the party cycle it belongs to;
     * when the stamp differs from the party's current epoch, reconciliation resets the entry.
     */
    private static final String PARTY_GUIDANCE_PARTY_ID = "party_guidance_party_id";
    private static final String PARTY_GUIDANCE_EPOCH = "party_guidance_epoch";
    private static final String TARGET_DIMENSION = "target_dimension";
    private static final String TARGET_X = "target_x";
    private static final String TARGET_Y = "target_y";
    private static final String TARGET_Z = "target_z";
    private static final String TARGET_LOCATION_KEY = "target_location_key";
    private static final String TARGET_LOCATION_ROLE = "target_location_role";
    private static final String PORTAL_ENDPOINT_ROLE = "portal_endpoint_role";
    private static final String PORTAL_ENDPOINT_BLOCK = "portal_endpoint_block";
    private static final String PORTAL_ENDPOINT_DIMENSION = "portal_endpoint_dimension";
    private static final String PORTAL_ENDPOINT_X = "portal_endpoint_x";
    private static final String PORTAL_ENDPOINT_Y = "portal_endpoint_y";
    private static final String PORTAL_ENDPOINT_Z = "portal_endpoint_z";
    /**
     * Optional exact presentation centre of the portal endpoint; if any of the three keys is
     * missing, portalEndpoint uses the block centre instead.
     */
    private static final String PORTAL_ENDPOINT_PRESENTATION_X = "portal_endpoint_presentation_x";
    private static final String PORTAL_ENDPOINT_PRESENTATION_Y = "portal_endpoint_presentation_y";
    private static final String PORTAL_ENDPOINT_PRESENTATION_Z = "portal_endpoint_presentation_z";
    private static final String HUNT_ANCHOR_DIMENSION = "hunt_anchor_dimension";
    private static final String HUNT_ANCHOR_X = "hunt_anchor_x";
    private static final String HUNT_ANCHOR_Y = "hunt_anchor_y";
    private static final String HUNT_ANCHOR_Z = "hunt_anchor_z";
    private static final String HUNT_ANCHOR_KIND = "hunt_anchor_kind";
    private static final String REWARD_CHEST_DIMENSION = "reward_chest_dimension";
    private static final String REWARD_CHEST_X = "reward_chest_x";
    private static final String REWARD_CHEST_Y = "reward_chest_y";
    private static final String REWARD_CHEST_Z = "reward_chest_z";
    private static final String REWARD_CHEST_PENDING = "reward_chest_pending";
    private static final String TARGET_ENTITY_UUID = "target_entity_uuid";
    private static final String TARGET_ENTITY_TYPE = "target_entity_type";
    private static final String TARGET_ENTITY_DIMENSION = "target_entity_dimension";
    private static final String TARGET_ENTITY_LAST_X = "target_entity_last_x";
    private static final String TARGET_ENTITY_LAST_Y = "target_entity_last_y";
    private static final String TARGET_ENTITY_LAST_Z = "target_entity_last_z";
    /**
     * Ticks the bound target entity has gone unobserved; advanced by elapsed game time and reset
     * to 0 by binding or by a matching position update.
     */
    private static final String TARGET_ENTITY_MISSING_TICKS = "target_entity_missing_ticks";
    private static final String TARGET_ENTITY_RECOVERIES = "target_entity_recoveries";
    /**
     * Nested compound recording a target's terminal state, returned by terminalTargetTransition
     * until its expiry game time has passed.
     */
    private static final String TARGET_ENTITY_TERMINAL_TRANSITION = "target_entity_terminal_transition";
    /**
     * The TERMINAL_* keys are relative to the nested transition compound, not to the quest state.
     */
    private static final String TERMINAL_ENTITY_UUID = "entity_uuid";
    private static final String TERMINAL_ENTITY_TYPE = "entity_type";
    private static final String TERMINAL_DIMENSION = "dimension";
    private static final String TERMINAL_X = "x";
    private static final String TERMINAL_Y = "y";
    private static final String TERMINAL_Z = "z";
    private static final String TERMINAL_EXPIRES_AT = "expires_at";
    /**
     * Entries and a tracked id with this prefix are removed when migrating data older than version
     * 11.
     */
    private static final String ENHANCEMENT_QUEST_PREFIX =
            "megacore:enhancement_";
    /**
     * Root-level quest id of the single-quest layout that migrateLegacy folds into entries.
     */
    private static final String LEGACY_QUEST_ID = "quest_id";

    /**
     * Static-only holder; state lives in player persistent data and in PartyQuestData.
     */
    private QuestProgress() {}

    /**
     * Party quests answer from party data alone; a personal entry must exist and carry a
     * non-LOCKED status, so an entry holding only targets or reward flags does not count.
     */
    public static boolean hasQuest(Player player, ResourceLocation questId) {
        if (usesPartyState(player, questId)) {
            ServerPlayer serverPlayer = (ServerPlayer) player;
            return partyData(serverPlayer).hasQuest(PartyContext.partyId(serverPlayer), questId);
        }
        CompoundTag entries = entries(player);
        return entries.contains(questId.toString()) &&
                isStartedPersonalState(entries.getCompound(questId.toString()));
    }

    /**
     * Unlike hasQuest, a personal entry counts as soon as it has any STATUS key, LOCKED included;
     * getCompound on an absent entry yields an empty tag, so an absent quest reports false.
     */
    static boolean hasRetainedLifecycle(ServerPlayer player, ResourceLocation questId) {
        return usesPartyState(player, questId)
                ? partyData(player).hasQuest(PartyContext.partyId(player), questId)
                : entries(player).getCompound(questId.toString()).contains(STATUS);
    }

    /**
     * The owner matches where usesPartyState routes the lifecycle: the party id for party quests,
     * the player's own UUID otherwise.
     */
    public static UUID lifecycleOwner(ServerPlayer player, ResourceLocation questId) {
        return usesPartyState(player, questId)
                ? PartyContext.partyId(player)
                : player.getUUID();
    }

    /**
     * Checks started personal entries first, then party data; once migratePartyProgress has
     * removed STATUS from a party quest's personal entry, that quest only counts through the party
     * branch.
     */
    public static boolean hasAnyQuest(Player player) {
        CompoundTag entries = entries(player);
        if (entries.getAllKeys().stream().map(entries::getCompound)
                .anyMatch(QuestProgress::isStartedPersonalState)) {
            return true;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            return partyData(serverPlayer).hasAnyQuest(PartyContext.partyId(serverPlayer));
        }
        return false;
    }

    /**
     * Only a permit QuestActivationAuthority recognises reaches the writers; restart=true replaces
     * any existing entry, while restart=false initializes only a quest that is absent or LOCKED.
     */
    static void activateAuthorized(
            Player player,
            ResourceLocation questId,
            boolean restart,
            QuestActivationAuthority.Permit permit
    ) {
        if (!QuestActivationAuthority.ownsPermit(permit)) {
            throw new SecurityException("Only QuestActivationAuthority may create ACTIVE quest state");
        }
        if (restart) {
            restartAuthorized(player, questId);
        } else {
            startAuthorized(player, questId);
        }
    }

    private static void startAuthorized(Player player, ResourceLocation questId) {
        boolean registered = hasQuest(player, questId);
        QuestStatus existingStatus = status(player, questId);
        // Returns without writing when the quest is already present and not LOCKED, so a repeated
        // activation never resets progress.
        if (!canInitializeLifecycle(registered, existingStatus)) {
            return;
        }
        if (usesPartyState(player, questId)) {
            ServerPlayer serverPlayer = (ServerPlayer) player;
            // The prepared return endpoint is read before any write, because stateForWrite may
            // reset the personal entry for a new party cycle and would discard it.
            QuestPortalEndpoint preparedReturn =
                    portalEndpoint(player, questId).orElse(null);
            // Status and step live in party data; the personal entry only keeps reward and
            // guidance fields for this quest.
            partyData(serverPlayer).start(PartyContext.partyId(serverPlayer), questId);
            CompoundTag ledger = stateForWrite(player, questId);
            // Seeds the flag only when absent, so a value already present in the entry is kept.
            if (!ledger.contains(REWARD_GIVEN)) {
                ledger.putBoolean(REWARD_GIVEN, false);
            }
            QuestDefinition definition = QuestRepository.get(questId).orElse(null);
            // The endpoint is put back only when the policy keeps it for this quest's exit step
            // and it is still materialized; an unknown quest passes a null exit step.
            if (QuestPortalEndpointPolicy.retainOnFirstActivation(
                    preparedReturn,
                    definition == null ? null : definition.exitStep(),
                    preparedReturn != null
                            && QuestPortalEndpointService.isStillMaterialized(serverPlayer, preparedReturn)
            )) {
                setPortalEndpoint(player, questId, preparedReturn);
            }
            trackQuestIfUntracked(player, questId);
            return;
        }
        QuestPortalEndpoint preparedReturn =
                portalEndpoint(player, questId).orElse(null);
        QuestDefinition definition = QuestRepository.get(questId).orElse(null);
        // The materialization check needs a ServerPlayer, so a client-side player never keeps a
        // prepared endpoint.
        boolean retainReturn = player instanceof ServerPlayer serverPlayer
                && QuestPortalEndpointPolicy.retainOnFirstActivation(
                preparedReturn,
                definition == null ? null : definition.exitStep(),
                preparedReturn != null
                        && QuestPortalEndpointService.isStillMaterialized(serverPlayer, preparedReturn)
        );
        // A fresh entry, ACTIVE at step 0 with turn-in and reward flags cleared, replaces the old
        // compound whole; targets, endpoint and any completion count in it are dropped, and only
        // the endpoint may be restored below.
        CompoundTag state = new CompoundTag();
        state.putString(STATUS, QuestStatus.ACTIVE.name());
        state.putInt(CURRENT, 0);
        state.putBoolean(TURN_IN_PREPARED, false);
        state.putBoolean(REWARD_GIVEN, false);
        entries(player).put(questId.toString(), state);
        if (retainReturn) {
            setPortalEndpoint(player, questId, preparedReturn);
        }
        // Tracks the quest only if no valid quest is tracked yet.
        trackQuestIfUntracked(player, questId);
    }

    /**
     * A lifecycle may be initialized only when the quest is absent or LOCKED: (false, LOCKED)
     * gives true, (true, LOCKED) true, (true, ACTIVE) false, (true, COMPLETED) false.
     */
    static boolean canInitializeLifecycle(boolean hasQuest, QuestStatus status) {
        return !hasQuest || status == QuestStatus.LOCKED;
    }

    /**
     * Applies the same rule startAuthorized uses, so callers can preview whether a start would
     * write anything.
     */
    public static boolean canStart(Player player, ResourceLocation questId) {
        return canInitializeLifecycle(hasQuest(player, questId), status(player, questId));
    }

    private static void restartAuthorized(Player player, ResourceLocation questId) {
        // An absent quest has nothing to carry over, so a restart becomes a plain start.
        if (!hasQuest(player, questId)) {
            startAuthorized(player, questId);
            return;
        }
        boolean partyState = usesPartyState(player, questId);
        if (partyState) {
            ServerPlayer serverPlayer = (ServerPlayer) player;
            partyData(serverPlayer).restart(PartyContext.partyId(serverPlayer), questId);
        }
        CompoundTag previous = state(player, questId);
        // Carries the count forward, at least 1 when the stored status is COMPLETED so entries
        // written without a count still keep it: COMPLETED with no count gives 1, COMPLETED with 3
        // gives 3, ACTIVE with 2 gives 2.
        int completionCount = Math.max(
                previous.getInt(COMPLETION_COUNT),
                parseStatus(previous.getString(STATUS)) == QuestStatus.COMPLETED ? 1 : 0
        );
        // Only personal quests get lifecycle fields here; party quests keep status and step in
        // party data, so their replacement holds just the reward flag and the count.
        CompoundTag replacement = new CompoundTag();
        if (!partyState) {
            replacement.putString(STATUS, QuestStatus.ACTIVE.name());
            replacement.putInt(CURRENT, 0);
            replacement.putBoolean(TURN_IN_PREPARED, false);
        }
        replacement.putBoolean(REWARD_GIVEN, false);
        replacement.putInt(COMPLETION_COUNT, completionCount);
        // Putting a new compound discards every other field of the old entry, including targets,
        // portal endpoint and hunt state.
        entries(player).put(questId.toString(), replacement);
        if (partyState) {
            // Stamps the replacement with the party's current epoch now; an unstamped entry would
            // be reset on its next read, which also clears a matching tracked id.
            reconcilePartyCycleState(player, questId, replacement);
        }
        trackQuestIfUntracked(player, questId);
    }

    /**
     * Collects started personal quests first and then party quests; the LinkedHashSet drops a
     * quest found in both, keys that do not parse as ids are skipped, and the returned list cannot
     * be modified.
     */
    public static List<ResourceLocation> questIds(Player player) {
        Set<ResourceLocation> result = new LinkedHashSet<>();
        CompoundTag entries = entries(player);
        for (String rawId : entries.getAllKeys()) {
            ResourceLocation id = ResourceIds.parseNonBlank(rawId);
            if (id != null && isStartedPersonalState(entries.getCompound(rawId))) {
                result.add(id);
            }
        }
        if (player instanceof ServerPlayer serverPlayer) {
            result.addAll(partyData(serverPlayer).questIds(PartyContext.partyId(serverPlayer)));
        }
        return List.copyOf(result);
    }

    /**
     * Party quests read party data; a personal entry with a missing or unknown status string reads
     * as LOCKED, the same mapping parseStatus uses.
     */
    public static QuestStatus status(Player player, ResourceLocation questId) {
        if (usesPartyState(player, questId)) {
            ServerPlayer serverPlayer = (ServerPlayer) player;
            return partyData(serverPlayer).status(PartyContext.partyId(serverPlayer), questId);
        }
        CompoundTag state = state(player, questId);
        String raw = state.getString(STATUS);
        try {
            return QuestStatus.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return QuestStatus.LOCKED;
        }
    }

    /**
     * General status writer for every status except ACTIVE and COMPLETED, which throw here because
     * each has its own permit-guarded path.
     */
    public static void setStatus(
            Player player,
            ResourceLocation questId,
            QuestStatus status
    ) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestProgress.setStatus"
        );
        if (status == QuestStatus.ACTIVE) {
            throw new SecurityException(
                    "ACTIVE status is owned by QuestActivationAuthority"
            );
        }
        if (status == QuestStatus.COMPLETED) {
            throw new SecurityException(
                    "COMPLETED status is owned by QuestService"
            );
        }
        writeStatus(player, questId, status, Set.of());
    }

    /**
     * Needs a QuestService permit and a quest that is ACTIVE right now; otherwise it throws
     * instead of writing.
     */
    static void completeAuthorized(
            Player player,
            ResourceLocation questId,
            boolean grantRewardEligibility,
            QuestService.CompletionPermit permit
    ) {
        if (!QuestService.ownsCompletionPermit(permit)) {
            throw new SecurityException(
                    "Only QuestService may create COMPLETED quest state"
            );
        }
        if (status(player, questId) != QuestStatus.ACTIVE) {
            throw new IllegalStateException(
                    "Quest completion requires ACTIVE state: " + questId
            );
        }
        // When eligibility is granted to a server player, the member ids from
        // registeredMemberIds() become reward-eligible; the personal branch of writeStatus does
        // not use this set.
        Set<UUID> rewardEligible = grantRewardEligibility
                && player instanceof ServerPlayer serverPlayer
                ? WorldPartyData.get(serverPlayer.serverLevel()).registeredMemberIds()
                : Set.of();
        writeStatus(player, questId, QuestStatus.COMPLETED, rewardEligible);
    }

    /**
     * Moves a quest straight to COMPLETED without it ever being ACTIVE, and marks the encounter
     * state so isSyntheticTestStagePrerequisite can tell this apart from a real completion.
     */
    static void completeSyntheticTestStagePrerequisiteAuthorized(
            Player player,
            ResourceLocation questId,
            QuestService.CompletionPermit permit
    ) {
        if (!QuestService.ownsCompletionPermit(permit)) {
            throw new SecurityException(
                    "Only QuestService may seed synthetic test-stage completion"
            );
        }
        // Refuses unless the quest is both absent and LOCKED, so an existing lifecycle is never
        // overwritten.
        if (hasQuest(player, questId) || status(player, questId) != QuestStatus.LOCKED) {
            throw new IllegalStateException(
                    "Synthetic test prerequisite must start absent and LOCKED: " + questId
            );
        }
        // For a personal quest this raises the completion count from 0 to 1.
        writeStatus(player, questId, QuestStatus.COMPLETED, Set.of());
        CompoundTag state = encounterStateForWrite(player, questId);
        state.putBoolean(SYNTHETIC_TEST_STAGE_PREREQUISITE, true);
    }

    /**
     * Reads the marker from encounter state, which for party quests lives in party data.
     */
    static boolean isSyntheticTestStagePrerequisite(
            Player player,
            ResourceLocation questId
    ) {
        return encounterState(player, questId).getBoolean(SYNTHETIC_TEST_STAGE_PREREQUISITE);
    }

    /**
     * Records a world completion first, then writes the status to party data or the personal
     * entry; both branches clear hunt state, so the quest keeps no anchor or entity binding.
     */
    private static void writeStatus(
            Player player,
            ResourceLocation questId,
            QuestStatus status,
            Set<UUID> rewardEligible
    ) {
        publishWorldCompletion(
                player,
                questId,
                status == QuestStatus.COMPLETED
        );
        if (usesPartyState(player, questId)) {
            ServerPlayer serverPlayer = (ServerPlayer) player;
            partyData(serverPlayer)
                    .setStatus(
                            PartyContext.partyId(serverPlayer),
                            questId,
                            status,
                            rewardEligible
                    );
            clearHuntState(player, questId);
            return;
        }
        CompoundTag state = stateForWrite(player, questId);
        QuestStatus previous = parseStatus(state.getString(STATUS));
        state.putString(STATUS, status.name());
        // The count rises only on a transition into COMPLETED: ACTIVE to COMPLETED takes it from 0
        // to 1, and a second COMPLETED write leaves it at 1.
        if (status == QuestStatus.COMPLETED
                && previous != QuestStatus.COMPLETED) {
            state.putInt(COMPLETION_COUNT, state.getInt(COMPLETION_COUNT) + 1);
        }
        // Clears through the public clearHuntState, so the provider mutation check runs here too.
        clearHuntState(player, questId);
    }

    /**
     * Records only for server players on quests whose progressScope is PARTY, a setting separate
     * from usesPartyProgressRuntime; unknown quests default to PLAYER scope, and completed=false
     * records nothing.
     */
    private static void publishWorldCompletion(
            Player player,
            ResourceLocation questId,
            boolean completed
    ) {
        if (player instanceof ServerPlayer serverPlayer
                && QuestRepository.get(questId)
                .map(QuestDefinition::progressScope)
                .orElse(QuestProgressScope.PLAYER)
                == QuestProgressScope.PARTY) {
            PartyQuestData data = partyData(serverPlayer);
            UUID partyId = PartyContext.partyId(serverPlayer);
            if (completed) {
                data.recordWorldCompletion(partyId, questId);
            }
        }
    }

    /**
     * A personal quest counts as ever completed when its stored count is positive or its status is
     * COMPLETED, so an entry without a count still reports true.
     */
    public static boolean everCompleted(Player player, ResourceLocation questId) {
        if (usesPartyState(player, questId)) {
            ServerPlayer serverPlayer = (ServerPlayer) player;
            return partyData(serverPlayer).everCompleted(
                    PartyContext.partyId(serverPlayer),
                    questId
            );
        }
        return state(player, questId).getInt(COMPLETION_COUNT) > 0
                || status(player, questId) == QuestStatus.COMPLETED;
    }

    /**
     * An absent entry reads step 0.
     */
    public static int current(Player player, ResourceLocation questId) {
        if (usesPartyState(player, questId)) {
            ServerPlayer serverPlayer = (ServerPlayer) player;
            return partyData(serverPlayer).current(
                    PartyContext.partyId(serverPlayer),
                    questId
            );
        }
        return state(player, questId).getInt(CURRENT);
    }

    /**
     * Personal quests store negative steps as 0; party quests pass the value to party data
     * unchanged.
     */
    public static void setCurrent(Player player, ResourceLocation questId, int current) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestProgress.setCurrent"
        );
        if (usesPartyState(player, questId)) {
            ServerPlayer serverPlayer = (ServerPlayer) player;
            partyData(serverPlayer).setCurrent(
                    PartyContext.partyId(serverPlayer),
                    questId,
                    current
            );
            return;
        }
        stateForWrite(player, questId).putInt(CURRENT, Math.max(0, current));
    }

    public static boolean turnInPrepared(Player player, ResourceLocation questId) {
        if (usesPartyState(player, questId)) {
            ServerPlayer serverPlayer = (ServerPlayer) player;
            return partyData(serverPlayer).turnInPrepared(
                    PartyContext.partyId(serverPlayer),
                    questId
            );
        }
        return state(player, questId).getBoolean(TURN_IN_PREPARED);
    }

    /**
     * Only ever sets the flag; the start and restart paths write it back to false.
     */
    public static void setTurnInPrepared(Player player, ResourceLocation questId) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestProgress.setTurnInPrepared"
        );
        if (usesPartyState(player, questId)) {
            ServerPlayer serverPlayer = (ServerPlayer) player;
            partyData(serverPlayer).setTurnInPrepared(
                    PartyContext.partyId(serverPlayer),
                    questId
            );
            return;
        }
        stateForWrite(player, questId).putBoolean(TURN_IN_PREPARED, true);
    }

    /**
     * Kill counts sit in a nested compound keyed by entity id string; a missing entry or id reads
     * 0.
     */
    public static int killCount(Player player, ResourceLocation questId, ResourceLocation entityId) {
        if (usesPartyState(player, questId)) {
            ServerPlayer serverPlayer = (ServerPlayer) player;
            return partyData(serverPlayer).killCount(
                    PartyContext.partyId(serverPlayer),
                    questId,
                    entityId
            );
        }
        return state(player, questId).getCompound(KILL_COUNTS).getInt(entityId.toString());
    }

    public static void setKillCount(
            Player player,
            ResourceLocation questId,
            ResourceLocation entityId,
            int count
    ) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestProgress.setKillCount"
        );
        if (usesPartyState(player, questId)) {
            ServerPlayer serverPlayer = (ServerPlayer) player;
            partyData(serverPlayer).setKillCount(
                    PartyContext.partyId(serverPlayer),
                    questId,
                    entityId,
                    count
            );
            return;
        }
        CompoundTag state = stateForWrite(player, questId);
        // getCompound on a missing key returns a detached empty tag, so the nested compound is put
        // back after the write to attach a newly created one.
        CompoundTag counts = state.contains(KILL_COUNTS)
                ? state.getCompound(KILL_COUNTS)
                : new CompoundTag();
        // Negative counts are stored as 0.
        counts.putInt(entityId.toString(), Math.max(0, count));
        state.put(KILL_COUNTS, counts);
    }

    /**
     * Reads the personal entry for both quest kinds; party quests track per-member entitlements
     * separately through pendingRewardCount.
     */
    public static boolean rewardGiven(Player player, ResourceLocation questId) {
        return state(player, questId).getBoolean(REWARD_GIVEN);
    }

    /**
     * Writes the personal entry for every quest kind and creates it when absent.
     */
    public static void setRewardGiven(Player player, ResourceLocation questId) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestProgress.setRewardGiven"
        );
        stateForWrite(player, questId).putBoolean(REWARD_GIVEN, true);
    }

    /**
     * Personal quests are not limited by entitlements; a party quest needs at least one pending
     * entitlement for this player.
     */
    public static boolean canReceiveReward(Player player, ResourceLocation questId) {
        if (!usesPartyState(player, questId)) {
            return true;
        }
        return pendingRewardCount(player, questId) > 0;
    }

    /**
     * Personal quests report 0 because entitlements exist only in party data.
     */
    public static int pendingRewardCount(Player player, ResourceLocation questId) {
        if (!usesPartyState(player, questId)) {
            return 0;
        }
        ServerPlayer serverPlayer = (ServerPlayer) player;
        return partyData(serverPlayer).pendingRewardCount(
                PartyContext.partyId(serverPlayer),
                questId,
                player.getUUID()
        );
    }

    /**
     * Personal quests have no entitlements to consume and return false; for party quests party
     * data decides.
     */
    static boolean consumeRewardEntitlement(Player player, ResourceLocation questId) {
        if (!usesPartyState(player, questId)) {
            return false;
        }
        ServerPlayer serverPlayer = (ServerPlayer) player;
        return partyData(serverPlayer).consumeRewardEntitlement(
                PartyContext.partyId(serverPlayer),
                questId,
                player.getUUID()
        );
    }

    /**
     * Moves the personal lifecycle fields of each party-runtime quest into party data. Returns
     * true when a merge or entitlement import reports a change or an out-of-cycle entry is reset.
     * Entries whose STATUS was removed are skipped on later calls, so nothing is imported twice.
     */
    public static boolean migratePartyProgress(ServerPlayer player) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestProgress.migratePartyProgress"
        );
        CompoundTag personalEntries = entries(player);
        PartyQuestData data = partyData(player);
        UUID partyId = PartyContext.partyId(player);
        boolean changed = false;
        for (QuestDefinition definition : QuestRepository.all()) {
            if (!definition.usesPartyProgressRuntime()) {
                continue;
            }
            String questKey = definition.id().toString();
            // Reads the raw entry instead of state(), which would reconcile and reset an
            // out-of-cycle entry before its status and reward flag could be examined.
            CompoundTag personalState = personalEntries.contains(questKey)
                    ? personalEntries.getCompound(questKey)
                    : null;
            // Runs for each party-runtime quest even without a personal entry, passing whether
            // this player's entry already has its reward given.
            data.resolveLegacyRewardEligibility(
                    partyId,
                    definition.id(),
                    player.getUUID(),
                    personalState != null && personalState.getBoolean(REWARD_GIVEN)
            );
            if (personalState != null && personalState.contains(STATUS)) {
                QuestStatus importedStatus = parseStatus(
                        personalState.getString(STATUS)
                );
                boolean sharedQuestExisted =
                        data.hasQuest(partyId, definition.id());
                UUID managedEpoch = data.guidanceEpoch(partyId, definition.id())
                        .orElse(null);
                // A shared quest whose current epoch the personal entry does not carry belongs to
                // another cycle, so the personal progress is discarded instead of merged.
                if (sharedQuestExisted
                        && managedEpoch != null
                        && !matchesPartyCycle(personalState, partyId, managedEpoch)) {
                    // An unstamped, completed and unrewarded entry is turned into a reward
                    // entitlement first, so the reset below does not lose the unclaimed reward.
                    if (shouldImportLegacyRewardBeforePartyCycleReset(
                            personalState
                    )) {
                        changed |= data.importLegacyPersonalRewardEntitlement(
                                partyId,
                                definition.id(),
                                player.getUUID()
                        );
                    }
                    resetPartyCycleState(personalState, partyId, managedEpoch);
                    clearTrackedQuestIfMatches(player, definition.id());
                    changed = true;
                    continue;
                }
                // Merges status and step; a completed but unrewarded personal quest makes this
                // player reward-eligible. Kill counts are not passed on and are removed below.
                changed |= data.merge(
                        partyId,
                        definition.id(),
                        importedStatus,
                        personalState.getInt(CURRENT),
                        importedStatus == QuestStatus.COMPLETED
                                && !personalState.getBoolean(REWARD_GIVEN)
                                ? Set.of(player.getUUID())
                                : Set.of()
                );
                // Reads the epoch after the merge, so an epoch the merge established is stamped;
                // that stamp keeps the next reconcile from resetting the entry.
                if (!sharedQuestExisted) {
                    data.guidanceEpoch(partyId, definition.id()).ifPresent(
                            epoch -> stampPartyCycleState(
                                    personalState,
                                    partyId,
                                    epoch
                            )
                    );
                }
                // Without STATUS, later calls skip this entry, and party data becomes the only
                // copy of the lifecycle.
                personalState.remove(STATUS);
                personalState.remove(CURRENT);
                personalState.remove(KILL_COUNTS);
            }
        }
        return changed;
    }

    /**
     * An authored location reference wins over raw coordinates: when key and role both parse for a
     * server player, only the reference is resolved. The result is empty if the record lacks a
     * dimension or the position does not resolve, with no fallback to raw fields.
     */
    public static Optional<QuestTarget> target(Player player, ResourceLocation questId) {
        CompoundTag state = state(player, questId);
        LocationKey key = LocationKey.parse(state.getString(TARGET_LOCATION_KEY));
        ResourceLocation role = ResourceIds.parseNonBlank(
                state.getString(TARGET_LOCATION_ROLE)
        );
        if (key != null && role != null
                && player instanceof ServerPlayer serverPlayer) {
            return AuthoredLocationAuthority.record(
                            serverPlayer.getServer(),
                            key
                    )
                    .filter(record -> record.dimension() != null)
                    .flatMap(record -> AuthoredLocationAuthority.resolve(
                            serverPlayer.getServer(),
                            new LocationRef(key, role)
                            ).map(position -> new QuestTarget(
                                    record.dimension(),
                                    position.getX(),
                                    position.getY(),
                                    position.getZ()
                            )));
        }
        ResourceLocation dimension = ResourceIds.parseNonBlank(state.getString(TARGET_DIMENSION));
        // A raw target needs dimension, X and Z; a missing Y reads as 0.
        if (dimension != null && state.contains(TARGET_X) && state.contains(TARGET_Z)) {
            return Optional.of(new QuestTarget(
                    dimension,
                    state.getInt(TARGET_X),
                    state.getInt(TARGET_Y),
                    state.getInt(TARGET_Z)
            ));
        }
        return Optional.empty();
    }

    /**
     * During the OBJECTIVE stage of a quest with an authored location spec, the target must match
     * the resolved position and is stored as a location reference; in any other case raw
     * coordinates are stored and any reference removed.
     */
    public static void setTarget(Player player, ResourceLocation questId, QuestTarget target) {
        CompoundTag state = stateForWrite(player, questId);
        QuestDefinition definition = QuestRepository.get(questId).orElse(null);
        if (definition != null
                && player instanceof ServerPlayer serverPlayer) {
            LocationReferenceSpec spec =
                    AuthoredLocationQuestReferences.spec(definition).orElse(null);
            if (spec != null
                    && QuestService.currentStage(serverPlayer, definition)
                    == QuestStagePolicy.Stage.OBJECTIVE) {
                // Throws when no committed reference exists, so an authored quest in this stage
                // never stores raw coordinates instead.
                LocationRef ref = AuthoredLocationAuthority
                        .currentRef(serverPlayer.getServer(), spec)
                        .orElseThrow(() -> new IllegalStateException(
                                "Authored quest target requires a committed LocationRef: "
                                        + questId
                        ));
                BlockPos resolved = AuthoredLocationAuthority
                        .resolve(serverPlayer.getServer(), ref)
                        .orElseThrow();
                AuthoredLocationRecord record = AuthoredLocationAuthority
                        .record(serverPlayer.getServer(), ref.key())
                        .orElseThrow();
                QuestTarget canonical = new QuestTarget(
                        record.dimension(),
                        resolved.getX(),
                        resolved.getY(),
                        resolved.getZ()
                );
                // A target that differs from the resolved one throws rather than being stored.
                if (!canonical.equals(target)) {
                    throw new IllegalStateException(
                            "Raw authored quest coordinates conflict with "
                                    + ref.key().serialized()
                    );
                }
                // Raw fields are removed so the stored reference is the only target left in the
                // entry.
                clearRawTarget(state);
                state.putString(TARGET_LOCATION_KEY,
                        ref.key().serialized());
                state.putString(TARGET_LOCATION_ROLE,
                        ref.anchorRole().toString());
                return;
            }
        }
        state.remove(TARGET_LOCATION_KEY);
        state.remove(TARGET_LOCATION_ROLE);
        state.putString(TARGET_DIMENSION, target.dimension().toString());
        state.putInt(TARGET_X, target.x());
        state.putInt(TARGET_Y, target.y());
        state.putInt(TARGET_Z, target.z());
    }

    /**
     * Does nothing when the quest has no personal entry, so clearing never creates one.
     */
    public static void clearTarget(Player player, ResourceLocation questId) {
        CompoundTag state = stateIfPresent(player, questId);
        if (state == null) {
            return;
        }
        clearTarget(state);
    }

    private static void clearTarget(CompoundTag state) {
        clearRawTarget(state);
        state.remove(TARGET_LOCATION_KEY);
        state.remove(TARGET_LOCATION_ROLE);
    }

    /**
     * The role must name a PortalEndpointRole constant, and block, dimension, X and Z must all be
     * present; any failure yields empty.
     */
    public static Optional<QuestPortalEndpoint> portalEndpoint(
            Player player,
            ResourceLocation questId
    ) {
        CompoundTag state = state(player, questId);
        PortalEndpointRole role;
        try {
            role = PortalEndpointRole.valueOf(state.getString(PORTAL_ENDPOINT_ROLE));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
        ResourceLocation portalBlock = ResourceIds.parseNonBlank(
                state.getString(PORTAL_ENDPOINT_BLOCK)
        );
        ResourceLocation dimension = ResourceIds.parseNonBlank(
                state.getString(PORTAL_ENDPOINT_DIMENSION)
        );
        if (portalBlock != null
                && dimension != null
                && state.contains(PORTAL_ENDPOINT_X)
                && state.contains(PORTAL_ENDPOINT_Z)) {
            QuestTarget target = new QuestTarget(
                    dimension,
                    state.getInt(PORTAL_ENDPOINT_X),
                    state.getInt(PORTAL_ENDPOINT_Y),
                    state.getInt(PORTAL_ENDPOINT_Z)
            );
            // Without all three presentation keys, the endpoint centres on its block: block (10,
            // 64, -3) gives (10.5, 64.5, -2.5).
            boolean hasPresentationCenter = state.contains(PORTAL_ENDPOINT_PRESENTATION_X)
                    && state.contains(PORTAL_ENDPOINT_PRESENTATION_Y)
                    && state.contains(PORTAL_ENDPOINT_PRESENTATION_Z);
            return Optional.of(new QuestPortalEndpoint(
                    role,
                    portalBlock,
                    target,
                    hasPresentationCenter
                            ? state.getDouble(PORTAL_ENDPOINT_PRESENTATION_X)
                            : target.x() + 0.5D,
                    hasPresentationCenter
                            ? state.getDouble(PORTAL_ENDPOINT_PRESENTATION_Y)
                            : target.y() + 0.5D,
                    hasPresentationCenter
                            ? state.getDouble(PORTAL_ENDPOINT_PRESENTATION_Z)
                            : target.z() + 0.5D
            ));
        }
        return Optional.empty();
    }

    /**
     * Writes all nine fields, including the presentation centre, so portalEndpoint reads the
     * stored centre back instead of the block-centre fallback.
     */
    static void setPortalEndpoint(
            Player player,
            ResourceLocation questId,
            QuestPortalEndpoint endpoint
    ) {
        CompoundTag state = stateForWrite(player, questId);
        state.putString(PORTAL_ENDPOINT_ROLE, endpoint.role().name());
        state.putString(PORTAL_ENDPOINT_BLOCK, endpoint.portalBlock().toString());
        state.putString(PORTAL_ENDPOINT_DIMENSION, endpoint.target().dimension().toString());
        state.putInt(PORTAL_ENDPOINT_X, endpoint.target().x());
        state.putInt(PORTAL_ENDPOINT_Y, endpoint.target().y());
        state.putInt(PORTAL_ENDPOINT_Z, endpoint.target().z());
        state.putDouble(PORTAL_ENDPOINT_PRESENTATION_X, endpoint.presentationX());
        state.putDouble(PORTAL_ENDPOINT_PRESENTATION_Y, endpoint.presentationY());
        state.putDouble(PORTAL_ENDPOINT_PRESENTATION_Z, endpoint.presentationZ());
    }

    /**
     * Only changes an existing personal entry.
     */
    public static void clearPortalEndpoint(Player player, ResourceLocation questId) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestProgress.clearPortalEndpoint"
        );
        CompoundTag state = stateIfPresent(player, questId);
        if (state == null) {
            return;
        }
        clearPortalEndpoint(state);
    }

    private static void clearPortalEndpoint(CompoundTag state) {
        state.remove(PORTAL_ENDPOINT_ROLE);
        state.remove(PORTAL_ENDPOINT_BLOCK);
        state.remove(PORTAL_ENDPOINT_DIMENSION);
        state.remove(PORTAL_ENDPOINT_X);
        state.remove(PORTAL_ENDPOINT_Y);
        state.remove(PORTAL_ENDPOINT_Z);
        state.remove(PORTAL_ENDPOINT_PRESENTATION_X);
        state.remove(PORTAL_ENDPOINT_PRESENTATION_Y);
        state.remove(PORTAL_ENDPOINT_PRESENTATION_Z);
    }

    /**
     * Returns the stored reference without resolving it, for any kind of player.
     */
    public static Optional<LocationRef> locationRef(
            Player player,
            ResourceLocation questId
    ) {
        CompoundTag state = state(player, questId);
        LocationKey key = LocationKey.parse(state.getString(TARGET_LOCATION_KEY));
        ResourceLocation role = ResourceIds.parseNonBlank(
                state.getString(TARGET_LOCATION_ROLE)
        );
        return key != null && role != null
                ? Optional.of(new LocationRef(key, role))
                : Optional.empty();
    }

    private static void clearRawTarget(CompoundTag state) {
        state.remove(TARGET_DIMENSION);
        state.remove(TARGET_X);
        state.remove(TARGET_Y);
        state.remove(TARGET_Z);
    }

    /**
     * Read from encounter state, which is party-side for party quests; needs dimension, X and Z.
     */
    public static Optional<QuestTarget> huntAnchor(Player player, ResourceLocation questId) {
        CompoundTag state = encounterState(player, questId);
        ResourceLocation dimension = ResourceIds.parseNonBlank(state.getString(HUNT_ANCHOR_DIMENSION));
        if (dimension != null && state.contains(HUNT_ANCHOR_X) && state.contains(HUNT_ANCHOR_Z)) {
            return Optional.of(new QuestTarget(
                    dimension,
                    state.getInt(HUNT_ANCHOR_X),
                    state.getInt(HUNT_ANCHOR_Y),
                    state.getInt(HUNT_ANCHOR_Z)
            ));
        }
        return Optional.empty();
    }

    /**
     * Anchors written here are of ENCOUNTER kind, which hasPhysicalHuntAnchor treats as physical.
     */
    public static void setHuntAnchor(Player player, ResourceLocation questId, QuestTarget target) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestProgress.setHuntAnchor"
        );
        setHuntAnchor(player, questId, target, QuestHuntAnchorKind.ENCOUNTER);
    }

    /**
     * Uses the same fields as an encounter anchor, but hasPhysicalHuntAnchor does not treat the
     * PROVISIONAL kind as physical.
     */
    public static void setProvisionalHuntAnchor(
            Player player,
            ResourceLocation questId,
            QuestTarget target
    ) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestProgress.setProvisionalHuntAnchor"
        );
        setHuntAnchor(
                player,
                questId,
                target,
                QuestHuntAnchorKind.PROVISIONAL
        );
    }

    /**
     * Writes the kind with the position, so each anchor write replaces both.
     */
    private static void setHuntAnchor(
            Player player,
            ResourceLocation questId,
            QuestTarget target,
            QuestHuntAnchorKind kind
    ) {
        CompoundTag state = encounterStateForWrite(player, questId);
        state.putString(HUNT_ANCHOR_DIMENSION, target.dimension().toString());
        state.putInt(HUNT_ANCHOR_X, target.x());
        state.putInt(HUNT_ANCHOR_Y, target.y());
        state.putInt(HUNT_ANCHOR_Z, target.z());
        state.putString(HUNT_ANCHOR_KIND, kind.name());
    }

    /**
     * The stored name goes through QuestHuntAnchorKind.fromId, even when no kind has been written.
     */
    public static QuestHuntAnchorKind huntAnchorKind(
            Player player,
            ResourceLocation questId
    ) {
        return QuestHuntAnchorKind.fromId(
                encounterState(player, questId).getString(HUNT_ANCHOR_KIND)
        );
    }

    /**
     * True only for a stored anchor of ENCOUNTER kind; a provisional anchor gives false.
     */
    public static boolean hasPhysicalHuntAnchor(
            Player player,
            ResourceLocation questId
    ) {
        return huntAnchor(player, questId).isPresent()
                && huntAnchorKind(player, questId)
                == QuestHuntAnchorKind.ENCOUNTER;
    }

    /**
     * Read from encounter state; needs dimension, X and Z.
     */
    public static Optional<QuestTarget> rewardChestTarget(Player player, ResourceLocation questId) {
        CompoundTag state = encounterState(player, questId);
        ResourceLocation dimension = ResourceIds.parseNonBlank(
                state.getString(REWARD_CHEST_DIMENSION)
        );
        if (dimension != null
                && state.contains(REWARD_CHEST_X)
                && state.contains(REWARD_CHEST_Z)) {
            return Optional.of(new QuestTarget(
                    dimension,
                    state.getInt(REWARD_CHEST_X),
                    state.getInt(REWARD_CHEST_Y),
                    state.getInt(REWARD_CHEST_Z)
            ));
        }
        return Optional.empty();
    }

    public static void setRewardChestTarget(
            Player player,
            ResourceLocation questId,
            QuestTarget target
    ) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestProgress.setRewardChestTarget"
        );
        CompoundTag state = encounterStateForWrite(player, questId);
        state.putString(REWARD_CHEST_DIMENSION, target.dimension().toString());
        state.putInt(REWARD_CHEST_X, target.x());
        state.putInt(REWARD_CHEST_Y, target.y());
        state.putInt(REWARD_CHEST_Z, target.z());
    }

    public static boolean rewardChestPending(Player player, ResourceLocation questId) {
        return rewardChestPending(encounterState(player, questId));
    }

    /**
     * Setting the flag creates the encounter state if needed; clearing it only touches existing
     * state, so a false write never creates an entry.
     */
    public static void setRewardChestPending(
            Player player,
            ResourceLocation questId,
            boolean pending
    ) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestProgress.setRewardChestPending"
        );
        CompoundTag state = pending
                ? encounterStateForWrite(player, questId)
                : encounterStateIfPresent(player, questId);
        if (state != null) {
            setRewardChestPending(state, pending);
        }
    }

    static boolean rewardChestPending(CompoundTag state) {
        return state.getBoolean(REWARD_CHEST_PENDING);
    }

    /**
     * False removes the key instead of storing false; the getter reads a missing key as false.
     */
    static void setRewardChestPending(CompoundTag state, boolean pending) {
        if (pending) {
            state.putBoolean(REWARD_CHEST_PENDING, true);
        } else {
            state.remove(REWARD_CHEST_PENDING);
        }
    }

    public static void clearRewardChestTarget(Player player, ResourceLocation questId) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestProgress.clearRewardChestTarget"
        );
        CompoundTag state = encounterStateIfPresent(player, questId);
        if (state == null) {
            return;
        }
        clearRewardChestTarget(state);
    }

    /**
     * Removes the pending flag together with the chest position.
     */
    static void clearRewardChestTarget(CompoundTag state) {
        state.remove(REWARD_CHEST_DIMENSION);
        state.remove(REWARD_CHEST_X);
        state.remove(REWARD_CHEST_Y);
        state.remove(REWARD_CHEST_Z);
        state.remove(REWARD_CHEST_PENDING);
    }

    public static Optional<UUID> targetEntityUuid(Player player, ResourceLocation questId) {
        CompoundTag state = encounterState(player, questId);
        return state.hasUUID(TARGET_ENTITY_UUID)
                ? Optional.of(state.getUUID(TARGET_ENTITY_UUID))
                : Optional.empty();
    }

    @Nullable
    public static ResourceLocation targetEntityType(Player player, ResourceLocation questId) {
        return ResourceIds.parseNonBlank(encounterState(player, questId).getString(TARGET_ENTITY_TYPE));
    }

    @Nullable
    public static ResourceLocation targetEntityDimension(Player player, ResourceLocation questId) {
        return ResourceIds.parseNonBlank(
                encounterState(player, questId).getString(TARGET_ENTITY_DIMENSION)
        );
    }

    public static Optional<QuestTarget> targetEntityLastPosition(Player player, ResourceLocation questId) {
        return targetEntityLastPosition(encounterState(player, questId));
    }

    private static Optional<QuestTarget> targetEntityLastPosition(CompoundTag state) {
        ResourceLocation dimension = ResourceIds.parseNonBlank(
                state.getString(TARGET_ENTITY_DIMENSION)
        );
        if (dimension != null
                && state.contains(TARGET_ENTITY_LAST_X)
                && state.contains(TARGET_ENTITY_LAST_Z)) {
            return Optional.of(new QuestTarget(
                    dimension,
                    state.getInt(TARGET_ENTITY_LAST_X),
                    state.getInt(TARGET_ENTITY_LAST_Y),
                    state.getInt(TARGET_ENTITY_LAST_Z)
            ));
        }
        return Optional.empty();
    }

    public static Optional<PersistentEntityTarget> persistentEntityTarget(
            Player player,
            ResourceLocation questId
    ) {
        return persistentEntityTarget(encounterState(player, questId));
    }

    /**
     * Needs both a bound UUID and a stored last position; the entity type may be absent and then
     * comes back null.
     */
    static Optional<PersistentEntityTarget> persistentEntityTarget(CompoundTag state) {
        if (!state.hasUUID(TARGET_ENTITY_UUID)) {
            return Optional.empty();
        }
        QuestTarget lastAuthoritativePosition =
                targetEntityLastPosition(state).orElse(null);
        if (lastAuthoritativePosition == null) {
            return Optional.empty();
        }
        return Optional.of(new PersistentEntityTarget(
                state.getUUID(TARGET_ENTITY_UUID),
                ResourceIds.parseNonBlank(state.getString(TARGET_ENTITY_TYPE)),
                lastAuthoritativePosition
        ));
    }

    /**
     * Binding through this overload removes any stored entity type.
     */
    public static void bindTargetEntity(
            Player player,
            ResourceLocation questId,
            UUID entityUuid,
            QuestTarget position
    ) {
        bindTargetEntity(player, questId, entityUuid, null, position);
    }

    public static void bindTargetEntity(
            Player player,
            ResourceLocation questId,
            UUID entityUuid,
            @Nullable ResourceLocation entityType,
            QuestTarget position
    ) {
        bindTargetEntity(
                encounterStateForWrite(player, questId),
                entityUuid,
                entityType,
                position
        );
    }

    /**
     * Replaces the whole binding: UUID, type, dimension and last position. It also resets missing
     * ticks and removes any terminal transition left from a previous target.
     */
    static void bindTargetEntity(
            CompoundTag state,
            UUID entityUuid,
            @Nullable ResourceLocation entityType,
            QuestTarget position
    ) {
        state.putUUID(TARGET_ENTITY_UUID, entityUuid);
        if (entityType == null) {
            state.remove(TARGET_ENTITY_TYPE);
        } else {
            state.putString(TARGET_ENTITY_TYPE, entityType.toString());
        }
        state.putString(TARGET_ENTITY_DIMENSION, position.dimension().toString());
        setTargetEntityLastPosition(state, position);
        state.putInt(TARGET_ENTITY_MISSING_TICKS, 0);
        state.remove(TARGET_ENTITY_TERMINAL_TRANSITION);
    }

    /**
     * With an entity bound, the update is checked against its UUID and keeps the stored type. With
     * nothing bound, only the position is recorded and missing ticks are reset, and no UUID is
     * set.
     */
    public static void updateTargetEntityPosition(Player player, ResourceLocation questId, QuestTarget position) {
        UUID expectedEntityUuid = targetEntityUuid(player, questId).orElse(null);
        if (expectedEntityUuid != null) {
            updateTargetEntityPosition(player, questId, expectedEntityUuid, null, position);
            return;
        }
        CompoundTag state = encounterStateForWrite(player, questId);
        state.putString(TARGET_ENTITY_DIMENSION, position.dimension().toString());
        setTargetEntityLastPosition(state, position);
        state.putInt(TARGET_ENTITY_MISSING_TICKS, 0);
    }

    /**
     * Returns false when the expected UUID is not the bound one; the encounter state is fetched
     * for writing first in either case.
     */
    public static boolean updateTargetEntityPosition(
            Player player,
            ResourceLocation questId,
            UUID expectedEntityUuid,
            @Nullable ResourceLocation observedEntityType,
            QuestTarget position
    ) {
        return updateTargetEntityPosition(
                encounterStateForWrite(player, questId),
                expectedEntityUuid,
                observedEntityType,
                position
        );
    }

    static boolean updateTargetEntityPosition(
            CompoundTag state,
            UUID expectedEntityUuid,
            @Nullable ResourceLocation observedEntityType,
            QuestTarget position
    ) {
        // An unbound state or a different UUID writes nothing, so a position from an entity that
        // is no longer the target cannot move it.
        if (!state.hasUUID(TARGET_ENTITY_UUID)
                || !state.getUUID(TARGET_ENTITY_UUID).equals(expectedEntityUuid)) {
            return false;
        }
        // A null observed type keeps the stored type.
        if (observedEntityType != null) {
            state.putString(TARGET_ENTITY_TYPE, observedEntityType.toString());
        }
        state.putString(TARGET_ENTITY_DIMENSION, position.dimension().toString());
        setTargetEntityLastPosition(state, position);
        state.putInt(TARGET_ENTITY_MISSING_TICKS, 0);
        return true;
    }

    public static void setTargetEntityType(Player player, ResourceLocation questId, ResourceLocation entityType) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestProgress.setTargetEntityType"
        );
        encounterStateForWrite(player, questId).putString(TARGET_ENTITY_TYPE, entityType.toString());
    }

    /**
     * Removes UUID and type but keeps dimension and last position, so targetEntityLastPosition
     * still answers while persistentEntityTarget becomes empty.
     */
    public static void clearTargetEntityBinding(Player player, ResourceLocation questId) {
        CompoundTag state = encounterStateIfPresent(player, questId);
        if (state == null) {
            return;
        }
        clearTargetEntityBinding(state);
    }

    static void clearTargetEntityBinding(CompoundTag state) {
        state.remove(TARGET_ENTITY_UUID);
        state.remove(TARGET_ENTITY_TYPE);
        state.putInt(TARGET_ENTITY_MISSING_TICKS, 0);
    }

    /**
     * Stores a snapshot of the entity and where it ended, valid through expiresAtGameTime; a later
     * call replaces the earlier snapshot.
     */
    public static void recordTerminalTargetTransition(
            Player player,
            ResourceLocation questId,
            UUID entityUuid,
            ResourceLocation entityType,
            QuestTarget position,
            long expiresAtGameTime
    ) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestProgress.recordTerminalTargetTransition"
        );
        CompoundTag terminal = new CompoundTag();
        terminal.putUUID(TERMINAL_ENTITY_UUID, entityUuid);
        terminal.putString(TERMINAL_ENTITY_TYPE, entityType.toString());
        terminal.putString(TERMINAL_DIMENSION, position.dimension().toString());
        terminal.putInt(TERMINAL_X, position.x());
        terminal.putInt(TERMINAL_Y, position.y());
        terminal.putInt(TERMINAL_Z, position.z());
        terminal.putLong(TERMINAL_EXPIRES_AT, expiresAtGameTime);
        encounterStateForWrite(player, questId).put(
                TARGET_ENTITY_TERMINAL_TRANSITION,
                terminal
        );
    }

    /**
     * This read can delete the record, which is why it runs the mutation check.
     */
    public static Optional<TerminalTargetTransition> terminalTargetTransition(
            Player player,
            ResourceLocation questId,
            long gameTime
    ) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestProgress.terminalTargetTransition"
        );
        CompoundTag state = encounterStateIfPresent(player, questId);
        if (state == null || !state.contains(TARGET_ENTITY_TERMINAL_TRANSITION)) {
            return Optional.empty();
        }
        CompoundTag terminal = state.getCompound(TARGET_ENTITY_TERMINAL_TRANSITION);
        ResourceLocation entityType = ResourceIds.parseNonBlank(
                terminal.getString(TERMINAL_ENTITY_TYPE)
        );
        ResourceLocation dimension = ResourceIds.parseNonBlank(
                terminal.getString(TERMINAL_DIMENSION)
        );
        // Malformed or expired transitions are dropped on read.
        if (!terminal.hasUUID(TERMINAL_ENTITY_UUID)
                || entityType == null
                || dimension == null
                || !terminal.contains(TERMINAL_X)
                || !terminal.contains(TERMINAL_Z)
                || terminal.getLong(TERMINAL_EXPIRES_AT) < gameTime) {
            // Expiry is inclusive: with expires_at 1000, a read at game time 1000 still returns
            // the record, while a read at 1001 removes it.
            state.remove(TARGET_ENTITY_TERMINAL_TRANSITION);
            return Optional.empty();
        }
        // A missing Y reads as 0.
        return Optional.of(new TerminalTargetTransition(
                terminal.getUUID(TERMINAL_ENTITY_UUID),
                entityType,
                new QuestTarget(
                        dimension,
                        terminal.getInt(TERMINAL_X),
                        terminal.getInt(TERMINAL_Y),
                        terminal.getInt(TERMINAL_Z)
                )
        ));
    }

    public static void clearTerminalTargetTransition(Player player, ResourceLocation questId) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestProgress.clearTerminalTargetTransition"
        );
        CompoundTag state = encounterStateIfPresent(player, questId);
        if (state != null) {
            state.remove(TARGET_ENTITY_TERMINAL_TRANSITION);
        }
    }

    public static int targetEntityMissingTicks(Player player, ResourceLocation questId) {
        return encounterState(player, questId).getInt(TARGET_ENTITY_MISSING_TICKS);
    }

    /**
     * Negative counts are stored as 0. Only an argument of exactly 0 also removes the last-tick
     * marker, so the next advance adds a full interval.
     */
    public static void setTargetEntityMissingTicks(Player player, ResourceLocation questId, int ticks) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestProgress.setTargetEntityMissingTicks"
        );
        CompoundTag state = encounterStateForWrite(player, questId);
        state.putInt(TARGET_ENTITY_MISSING_TICKS, Math.max(0, ticks));
        if (ticks == 0) {
            state.remove("target_entity_missing_last_tick");
        }
    }

    /**
     * Measures elapsed time against the overworld game time, so targets in any dimension use one
     * clock.
     */
    public static int advanceTargetEntityMissingTicks(
            ServerPlayer player,
            ResourceLocation questId,
            int interval
    ) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestProgress.advanceTargetEntityMissingTicks"
        );
        return advanceTargetEntityMissingTicks(
                encounterStateForWrite(player, questId),
                player.getServer().overworld().getGameTime(),
                interval
        );
    }

    static int advanceTargetEntityMissingTicks(
            CompoundTag state,
            long now,
            int interval
    ) {
        // Elapsed time since the previous call is capped at interval and floored at 0. With
        // interval 20 and marker 100: now 105 adds 5, now 300 adds 20, now 90 adds 0. With no
        // marker the first call adds the full 20.
        long elapsed = state.contains("target_entity_missing_last_tick")
                ? Math.clamp(
                now - state.getLong("target_entity_missing_last_tick"),
                0L,
                interval
        )
                : interval;
        // The cast keeps the value exact because elapsed never exceeds interval.
        int next = state.getInt(TARGET_ENTITY_MISSING_TICKS) + (int) elapsed;
        state.putInt(TARGET_ENTITY_MISSING_TICKS, next);
        state.putLong("target_entity_missing_last_tick", now);
        return next;
    }

    public static int targetRecoveryCount(Player player, ResourceLocation questId, ResourceLocation entityId) {
        return encounterState(player, questId).getCompound(TARGET_ENTITY_RECOVERIES)
                .getInt(entityId.toString());
    }

    /**
     * Counts recoveries per entity id; as with kill counts, the nested compound is put back to
     * attach a new one.
     */
    public static void incrementTargetRecoveryCount(Player player, ResourceLocation questId, ResourceLocation entityId) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestProgress.incrementTargetRecoveryCount"
        );
        CompoundTag state = encounterStateForWrite(player, questId);
        CompoundTag recoveries = state.contains(TARGET_ENTITY_RECOVERIES)
                ? state.getCompound(TARGET_ENTITY_RECOVERIES)
                : new CompoundTag();
        recoveries.putInt(entityId.toString(), recoveries.getInt(entityId.toString()) + 1);
        state.put(TARGET_ENTITY_RECOVERIES, recoveries);
    }

    /**
     * Does nothing when no encounter state exists.
     */
    public static void clearHuntState(Player player, ResourceLocation questId) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestProgress.clearHuntState"
        );
        CompoundTag state = encounterStateIfPresent(player, questId);
        if (state == null) {
            return;
        }
        clearHuntState(state);
    }

    /**
     * Removes anchor, entity binding, last position, missing-tick counter and marker, recoveries
     * and terminal transition; reward chest, objective data, targets and portal endpoint stay.
     */
    static void clearHuntState(CompoundTag state) {
        state.remove("target_entity_missing_last_tick");
        state.remove(HUNT_ANCHOR_DIMENSION);
        state.remove(HUNT_ANCHOR_X);
        state.remove(HUNT_ANCHOR_Y);
        state.remove(HUNT_ANCHOR_Z);
        state.remove(HUNT_ANCHOR_KIND);
        state.remove(TARGET_ENTITY_UUID);
        state.remove(TARGET_ENTITY_TYPE);
        state.remove(TARGET_ENTITY_DIMENSION);
        state.remove(TARGET_ENTITY_LAST_X);
        state.remove(TARGET_ENTITY_LAST_Y);
        state.remove(TARGET_ENTITY_LAST_Z);
        state.remove(TARGET_ENTITY_MISSING_TICKS);
        state.remove(TARGET_ENTITY_RECOVERIES);
        state.remove(TARGET_ENTITY_TERMINAL_TRANSITION);
    }

    /**
     * Clears target, portal endpoint and hunt fields in the personal entry, and untracks the quest
     * even when no entry exists.
     */
    static void clearTerminalGuidanceState(
            Player player,
            ResourceLocation questId
    ) {
        CompoundTag state = stateIfPresent(player, questId);
        if (state != null) {
            clearTerminalGuidanceState(state);
        }
        clearTrackedQuestIfMatches(player, questId);
    }

    static void clearTerminalGuidanceState(CompoundTag state) {
        clearTarget(state);
        clearPortalEndpoint(state);
        clearHuntState(state);
    }

    /**
     * Empties the entry for a new party cycle, keeping only a positive completion count, then
     * marks the reward not given and stamps the new party and epoch. An entry with count 2,
     * targets and an old stamp ends with count 2, reward_given false and the new stamp.
     */
    static void resetPartyCycleState(
            CompoundTag state,
            UUID partyId,
            UUID guidanceEpoch
    ) {
        int completionCount = state.getInt(COMPLETION_COUNT);
        // Iterates a copy of the keys, because removing entries while iterating the live key set
        // would fail.
        for (String key : Set.copyOf(state.getAllKeys())) {
            state.remove(key);
        }
        if (completionCount > 0) {
            state.putInt(COMPLETION_COUNT, completionCount);
        }
        state.putBoolean(REWARD_GIVEN, false);
        stampPartyCycleState(state, partyId, guidanceEpoch);
    }

    /**
     * Only an entry with no party stamp at all, a COMPLETED status and no reward given qualifies.
     */
    static boolean shouldImportLegacyRewardBeforePartyCycleReset(CompoundTag personalState) {
        return !personalState.hasUUID(PARTY_GUIDANCE_PARTY_ID)
                && !personalState.hasUUID(PARTY_GUIDANCE_EPOCH)
                && parseStatus(personalState.getString(STATUS)) == QuestStatus.COMPLETED
                && !personalState.getBoolean(REWARD_GIVEN);
    }

    private static void stampPartyCycleState(
            CompoundTag state,
            UUID partyId,
            UUID guidanceEpoch
    ) {
        state.putUUID(PARTY_GUIDANCE_PARTY_ID, partyId);
        state.putUUID(PARTY_GUIDANCE_EPOCH, guidanceEpoch);
    }

    /**
     * Both stamps must be present and equal; a partly stamped entry counts as a mismatch.
     */
    private static boolean matchesPartyCycle(
            CompoundTag state,
            UUID partyId,
            UUID guidanceEpoch
    ) {
        return state.hasUUID(PARTY_GUIDANCE_PARTY_ID)
                && state.hasUUID(PARTY_GUIDANCE_EPOCH)
                && partyId.equals(state.getUUID(PARTY_GUIDANCE_PARTY_ID))
                && guidanceEpoch.equals(state.getUUID(PARTY_GUIDANCE_EPOCH));
    }

    /**
     * Result of terminalTargetTransition, which builds it only from records whose UUID, type and
     * dimension are present.
     */
    public record TerminalTargetTransition(
            UUID entityUuid,
            ResourceLocation entityType,
            QuestTarget position) {
    }

    /**
     * UUID and last position are required by the constructor; the type may be null.
     */
    public record PersistentEntityTarget(UUID entityUuid,
                                         @Nullable ResourceLocation entityType,
                                         QuestTarget lastAuthoritativePosition) {
        public PersistentEntityTarget {
            Objects.requireNonNull(entityUuid, "entityUuid");
            Objects.requireNonNull(lastAuthoritativePosition,
                    "lastAuthoritativePosition");
        }

        @Override
        @Nullable
        public ResourceLocation entityType() {
            return entityType;
        }
    }

    /**
     * Writes only X, Y and Z; callers set the entity dimension themselves.
     */
    private static void setTargetEntityLastPosition(CompoundTag state, QuestTarget position) {
        state.putInt(TARGET_ENTITY_LAST_X, position.x());
        state.putInt(TARGET_ENTITY_LAST_Y, position.y());
        state.putInt(TARGET_ENTITY_LAST_Z, position.z());
    }

    /**
     * Returns the tracked id only while that quest is present and ACTIVE; a stale id reads as null
     * but stays stored in the root.
     */
    @Nullable
    public static ResourceLocation trackedQuestId(Player player) {
        CompoundTag root = root(player);
        ResourceLocation id = ResourceIds.parseNonBlank(root.getString(TRACKED_QUEST_ID));
        if (id != null && usesPartyState(player, id)) {
            // Reading the state reconciles the party cycle, which may clear the tracked id.
            state(player, id);
            // For an absent entry, state() reconciles a detached empty tag, and that mismatch
            // clears a matching tracked id, which this second read detects.
            if (!id.equals(ResourceIds.parseNonBlank(root.getString(TRACKED_QUEST_ID)))) {
                return null;
            }
        }
        if (id != null && hasQuest(player, id) && status(player, id) == QuestStatus.ACTIVE) {
            return id;
        }
        return null;
    }

    /**
     * Tracks the quest when nothing valid is tracked, a stale stored id included, and the quest is
     * present and ACTIVE; returns whether it tracked it.
     */
    public static boolean trackQuestIfUntracked(Player player, ResourceLocation questId) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestProgress.trackQuestIfUntracked"
        );
        if (trackedQuestId(player) == null
                && hasQuest(player, questId)
                && status(player, questId) == QuestStatus.ACTIVE) {
            setTrackedQuest(player, questId);
            return true;
        }
        return false;
    }

    public static void setTrackedQuest(Player player, @Nullable ResourceLocation questId) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestProgress.setTrackedQuest"
        );
        CompoundTag root = root(player);
        if (questId == null) {
            root.remove(TRACKED_QUEST_ID);
        } else {
            if (usesPartyState(player, questId)) {
                // Creating and stamping the personal entry first keeps the reconcile in
                // trackedQuestId from treating the quest as out of cycle and dropping the id just
                // set.
                stateForWrite(player, questId);
            }
            root.putString(TRACKED_QUEST_ID, questId.toString());
        }
    }

    private static void clearTrackedQuestIfMatches(Player player, ResourceLocation questId) {
        clearTrackedQuestIfMatches(root(player), questId);
    }

    /**
     * Clears only when the stored id parses and equals questId.
     */
    static void clearTrackedQuestIfMatches(CompoundTag root, ResourceLocation questId) {
        ResourceLocation rawTracked = ResourceIds.parseNonBlank(
                root.getString(TRACKED_QUEST_ID)
        );
        if (questId.equals(rawTracked)) {
            root.remove(TRACKED_QUEST_ID);
        }
    }

    /**
     * Deep-copies the progress root onto the replacement player; party data is not copied. If the
     * original has no root, the replacement keeps whatever it has.
     */
    public static void copy(Player original, Player replacement) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                original,
                "QuestProgress.copy"
        );
        QuestTargetingService.assertProviderProgressMutationAllowed(
                replacement,
                "QuestProgress.copy"
        );
        CompoundTag originalPersistent = original.getPersistentData();
        if (originalPersistent.contains(ROOT_KEY)) {
            replacement.getPersistentData().put(ROOT_KEY, originalPersistent.getCompound(ROOT_KEY).copy());
        }
    }

    /**
     * For server players, also asks party data to clear the state kept under the player's party id
     * before removing the personal root.
     */
    public static void clear(Player player) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestProgress.clear"
        );
        if (player instanceof ServerPlayer serverPlayer) {
            partyData(serverPlayer).clear(PartyContext.partyId(serverPlayer));
        }
        player.getPersistentData().remove(ROOT_KEY);
    }

    /**
     * The tracked id is cleared first. Party quests then lose only their shared state and
     * test-completion marker, leaving the personal entry; personal quests lose their whole entry.
     */
    public static void removeQuest(Player player, ResourceLocation questId) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestProgress.removeQuest"
        );
        CompoundTag root = root(player);
        clearTrackedQuestIfMatches(root, questId);
        if (usesPartyState(player, questId)) {
            ServerPlayer serverPlayer = (ServerPlayer) player;
            partyData(serverPlayer).clearTestCompletion(
                    PartyContext.partyId(serverPlayer),
                    questId
            );
            partyData(serverPlayer).removeQuest(PartyContext.partyId(serverPlayer), questId);
            return;
        }
        entries(player).remove(questId.toString());
    }

    /**
     * Reads persistent data directly instead of through root(), so taking a checkpoint neither
     * creates nor migrates the root; the root is deep-copied.
     */
    static ProviderOwnedStateCheckpoint checkpointProviderOwnedState(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        boolean rootPresent = persistent.contains(ROOT_KEY);
        UUID partyId = PartyContext.partyId(player);
        return new ProviderOwnedStateCheckpoint(
                rootPresent,
                rootPresent ? persistent.getCompound(ROOT_KEY).copy() : new CompoundTag(),
                partyId,
                partyData(player).snapshotPartyState(partyId)
        );
    }

    /**
     * Compares checkpoint and current state after removing the owned quest's target fields from
     * both sides, so changes there are tolerated. Any other difference, including the root or
     * party state appearing or disappearing, returns true.
     */
    static boolean hasForbiddenProviderMutation(
            ServerPlayer player,
            ProviderOwnedStateCheckpoint checkpoint,
            ResourceLocation ownedQuestId
    ) {
        CompoundTag persistent = player.getPersistentData();
        boolean currentRootPresent = persistent.contains(ROOT_KEY);
        // Works on copies so the stripping touches neither the checkpoint nor live data.
        CompoundTag expectedRoot = checkpoint.root().copy();
        CompoundTag currentRoot = currentRootPresent
                ? persistent.getCompound(ROOT_KEY).copy()
                : new CompoundTag();
        stripProviderTargetFields(expectedRoot, ownedQuestId);
        stripProviderTargetFields(currentRoot, ownedQuestId);
        PartyQuestData.PartyStateCheckpoint currentParty =
                partyData(player).snapshotPartyState(checkpoint.partyId());
        CompoundTag expectedParty = checkpoint.partyState().state().copy();
        CompoundTag actualParty = currentParty.state().copy();
        stripProviderEncounterFields(expectedParty, ownedQuestId);
        stripProviderEncounterFields(actualParty, ownedQuestId);
        return checkpoint.rootPresent() != currentRootPresent
                || !expectedRoot.equals(currentRoot)
                || checkpoint.partyState().present() != currentParty.present()
                || !expectedParty.equals(actualParty);
    }

    /**
     * Exact comparison with no stripping: any change at all returns true. The current root is not
     * copied because it is only compared.
     */
    static boolean hasAnyProviderOwnedMutation(
            ServerPlayer player,
            ProviderOwnedStateCheckpoint checkpoint
    ) {
        CompoundTag persistent = player.getPersistentData();
        boolean currentRootPresent = persistent.contains(ROOT_KEY);
        CompoundTag currentRoot = currentRootPresent
                ? persistent.getCompound(ROOT_KEY)
                : new CompoundTag();
        PartyQuestData.PartyStateCheckpoint currentParty =
                partyData(player).snapshotPartyState(checkpoint.partyId());
        return checkpoint.rootPresent() != currentRootPresent
                || !checkpoint.root().equals(currentRoot)
                || checkpoint.partyState().present() != currentParty.present()
                || !checkpoint.partyState().state().equals(currentParty.state());
    }

    /**
     * Rewrites the root only when presence or content differs, putting a fresh copy so the
     * checkpoint can be used again; party state is restored in every case.
     */
    static void restoreProviderOwnedState(
            ServerPlayer player,
            ProviderOwnedStateCheckpoint checkpoint
    ) {
        CompoundTag persistent = player.getPersistentData();
        boolean currentRootPresent = persistent.contains(ROOT_KEY);
        if (currentRootPresent != checkpoint.rootPresent()
                || currentRootPresent
                && !persistent.getCompound(ROOT_KEY).equals(checkpoint.root())) {
            if (checkpoint.rootPresent()) {
                persistent.put(ROOT_KEY, checkpoint.root().copy());
            } else {
                persistent.remove(ROOT_KEY);
            }
        }
        partyData(player).restorePartyState(
                checkpoint.partyId(),
                checkpoint.partyState()
        );
    }

    /**
     * The same stripped comparison as hasForbiddenProviderMutation, limited to two personal roots.
     */
    static boolean providerMutationOnlyTouchesTargetForTesting(
            CompoundTag beforeRoot,
            CompoundTag afterRoot,
            ResourceLocation ownedQuestId
    ) {
        CompoundTag expected = beforeRoot.copy();
        CompoundTag actual = afterRoot.copy();
        stripProviderTargetFields(expected, ownedQuestId);
        stripProviderTargetFields(actual, ownedQuestId);
        return expected.equals(actual);
    }

    /**
     * An entry left empty by stripping is removed, and so is an emptied entries map, so an entry
     * created only to hold target fields compares equal to no entry. Before: no entry. After:
     * entry with only target_dimension and target_x/y/z. Both strip to nothing.
     */
    private static void stripProviderTargetFields(
            CompoundTag root,
            ResourceLocation ownedQuestId
    ) {
        if (!root.contains(ENTRIES)) {
            return;
        }
        CompoundTag rootEntries = root.getCompound(ENTRIES);
        String rawQuestId = ownedQuestId.toString();
        if (!rootEntries.contains(rawQuestId)) {
            return;
        }
        CompoundTag state = rootEntries.getCompound(rawQuestId);
        stripProviderTargetFields(state);
        if (state.isEmpty()) {
            rootEntries.remove(rawQuestId);
        }
        if (rootEntries.isEmpty()) {
            root.remove(ENTRIES);
        }
    }

    /**
     * Walks the party snapshot through entries, quest id and encounter; getCompound on a missing
     * level yields a detached empty tag, so absent paths leave the snapshot unchanged.
     */
    private static void stripProviderEncounterFields(
            CompoundTag party,
            ResourceLocation questId
    ) {
        CompoundTag entries = party.getCompound("entries");
        CompoundTag state = entries.getCompound(questId.toString());
        CompoundTag encounter = state.getCompound("encounter");
        stripProviderTargetFields(encounter);
        if (encounter.isEmpty()) {
            state.remove("encounter");
        }
        if (state.isEmpty()) {
            entries.remove(questId.toString());
        }
    }

    /**
     * Fields removed here are the provider-owned ones. Hunt anchors, the missing-tick marker,
     * recoveries, reward chest and portal endpoint are kept, so changes to them are still
     * detected.
     */
    private static void stripProviderTargetFields(CompoundTag state) {
        state.remove(TARGET_LOCATION_KEY);
        state.remove(TARGET_LOCATION_ROLE);
        state.remove(TARGET_DIMENSION);
        state.remove(TARGET_X);
        state.remove(TARGET_Y);
        state.remove(TARGET_Z);
        state.remove(TARGET_ENTITY_UUID);
        state.remove(TARGET_ENTITY_TYPE);
        state.remove(TARGET_ENTITY_DIMENSION);
        state.remove(TARGET_ENTITY_LAST_X);
        state.remove(TARGET_ENTITY_LAST_Y);
        state.remove(TARGET_ENTITY_LAST_Z);
        state.remove(TARGET_ENTITY_MISSING_TICKS);
        state.remove(TARGET_ENTITY_TERMINAL_TRANSITION);
    }

    /**
     * The stored partyId fixes which party's state is compared and restored later, even if the
     * player's party changes in between.
     */
    record ProviderOwnedStateCheckpoint(
            boolean rootPresent,
            CompoundTag root,
            UUID partyId,
            PartyQuestData.PartyStateCheckpoint partyState
    ) {
    }

    /**
     * Passes only party-runtime quests to the party backup; returns true for any server player,
     * even when no id passes the filter.
     */
    static boolean saveTestBackup(Player player, List<ResourceLocation> questIds) {
        if (player instanceof ServerPlayer serverPlayer) {
            partyData(serverPlayer).saveTestBackup(
                    PartyContext.partyId(serverPlayer),
                    questIds.stream()
                            .filter(id -> QuestRepository.get(id)
                                    .map(QuestDefinition::usesPartyProgressRuntime)
                                    .orElse(false))
                            .toList()
            );
            return true;
        }
        return false;
    }

    /**
     * Non-server players get an empty list.
     */
    public static List<ResourceLocation> testBackupScope(Player player) {
        return player instanceof ServerPlayer serverPlayer
                ? partyData(serverPlayer).testBackupScope(PartyContext.partyId(serverPlayer))
                : List.of();
    }

    /**
     * Non-server players get false without touching party data.
     */
    static boolean restoreTestBackup(Player player) {
        return player instanceof ServerPlayer serverPlayer
                && partyData(serverPlayer).restoreTestBackup(PartyContext.partyId(serverPlayer));
    }

    /**
     * Returns the live nested compound, creating it when absent, so the caller's edits are stored;
     * that is why the mutation check runs.
     */
    public static CompoundTag objectiveData(
            ServerPlayer player,
            ResourceLocation questId
    ) {
        QuestTargetingService.assertProviderProgressMutationAllowed(
                player,
                "QuestProgress.objectiveData"
        );
        CompoundTag state = encounterStateForWrite(player, questId);
        if (!state.contains("objective_data")) {
            state.put("objective_data", new CompoundTag());
        }
        return state.getCompound("objective_data");
    }

    /**
     * Returns a copy, so edits to it are not stored; a missing compound gives an empty one.
     */
    public static CompoundTag objectiveSnapshot(
            ServerPlayer player,
            ResourceLocation questId
    ) {
        return encounterState(player, questId).getCompound("objective_data").copy();
    }

    /**
     * Party quests keep encounter data in party data; personal quests use the personal entry
     * itself, so encounter and target keys share one compound there.
     */
    private static CompoundTag encounterState(Player player, ResourceLocation questId) {
        if (usesPartyState(player, questId)) {
            ServerPlayer member = (ServerPlayer) player;
            return partyData(member).encounterState(PartyContext.partyId(member), questId, false);
        }
        return state(player, questId);
    }

    private static CompoundTag encounterStateForWrite(Player player, ResourceLocation questId) {
        if (usesPartyState(player, questId)) {
            ServerPlayer member = (ServerPlayer) player;
            return partyData(member).encounterState(PartyContext.partyId(member), questId, true);
        }
        return stateForWrite(player, questId);
    }

    /**
     * For party quests, reads without the write flag and returns null when that view is empty;
     * otherwise fetches the state again with the write flag set.
     */
    @Nullable
    private static CompoundTag encounterStateIfPresent(Player player, ResourceLocation questId) {
        if (usesPartyState(player, questId)) {
            return encounterState(player, questId).isEmpty()
                    ? null
                    : encounterStateForWrite(player, questId);
        }
        return stateIfPresent(player, questId);
    }

    /**
     * Records each entity UUID once per quest and returns true only for the first credit, so the
     * same entity is never counted twice.
     */
    static boolean creditDeath(ServerPlayer player, ResourceLocation questId, UUID entityId) {
        if (usesPartyState(player, questId)) {
            return partyData(player).creditDeath(PartyContext.partyId(player), questId, entityId);
        }
        CompoundTag state = stateForWrite(player, questId);
        // A missing map comes back detached, so it is put into the state after the write.
        CompoundTag deaths = state.getCompound("credited_deaths");
        if (deaths.getBoolean(entityId.toString())) {
            return false;
        }
        deaths.putBoolean(entityId.toString(), true);
        state.put("credited_deaths", deaths);
        return true;
    }

    /**
     * An absent entry yields a detached empty compound: reads work, but writes to it are lost, so
     * writers use stateForWrite.
     */
    private static CompoundTag state(Player player, ResourceLocation questId) {
        CompoundTag entries = entries(player);
        CompoundTag state = entries.contains(questId.toString())
                ? entries.getCompound(questId.toString())
                : new CompoundTag();
        reconcilePartyCycleState(player, questId, state);
        return state;
    }

    /**
     * Returns null for an absent entry, letting clear methods avoid creating one.
     */
    @Nullable
    private static CompoundTag stateIfPresent(Player player, ResourceLocation questId) {
        CompoundTag entries = entries(player);
        if (!entries.contains(questId.toString())) {
            return null;
        }
        CompoundTag state = entries.getCompound(questId.toString());
        reconcilePartyCycleState(player, questId, state);
        return state;
    }

    /**
     * Acts only for server players on party quests once party data reports an epoch; until then
     * the entry is kept unchanged. A mismatch resets the entry and untracks the quest.
     */
    private static void reconcilePartyCycleState(
            Player player,
            ResourceLocation questId,
            CompoundTag state
    ) {
        if (!(player instanceof ServerPlayer serverPlayer)
                || !usesPartyState(player, questId)) {
            return;
        }
        UUID partyId = PartyContext.partyId(serverPlayer);
        UUID guidanceEpoch = partyData(serverPlayer)
                .guidanceEpoch(partyId, questId)
                .orElse(null);
        if (guidanceEpoch != null
                && !matchesPartyCycle(state, partyId, guidanceEpoch)) {
            resetPartyCycleState(state, partyId, guidanceEpoch);
            clearTrackedQuestIfMatches(player, questId);
        }
    }

    /**
     * Non-server players and unknown quest ids use personal state.
     */
    static boolean usesPartyState(Player player, ResourceLocation questId) {
        if (!(player instanceof ServerPlayer)) {
            return false;
        }
        return QuestRepository.get(questId)
                .map(QuestDefinition::usesPartyProgressRuntime)
                .orElse(false);
    }

    /**
     * Party data is fetched from the player's current server level.
     */
    private static PartyQuestData partyData(ServerPlayer player) {
        return PartyQuestData.get(player.serverLevel());
    }

    /**
     * Missing or unknown status strings map to LOCKED.
     */
    private static QuestStatus parseStatus(String raw) {
        try {
            return QuestStatus.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return QuestStatus.LOCKED;
        }
    }

    /**
     * Null, a missing STATUS or a LOCKED status, including an unknown string, all count as not
     * started.
     */
    static boolean isStartedPersonalState(CompoundTag state) {
        return state != null
                && state.contains(STATUS)
                && parseStatus(state.getString(STATUS)) != QuestStatus.LOCKED;
    }

    /**
     * Creates the entry when absent and reconciles it, so writes land in the stored compound.
     */
    private static CompoundTag stateForWrite(Player player, ResourceLocation questId) {
        CompoundTag entries = entries(player);
        if (!entries.contains(questId.toString())) {
            entries.put(questId.toString(), new CompoundTag());
        }
        CompoundTag state = entries.getCompound(questId.toString());
        reconcilePartyCycleState(player, questId, state);
        return state;
    }

    /**
     * Creates the entries map on first access.
     */
    private static CompoundTag entries(Player player) {
        CompoundTag root = root(player);
        if (!root.contains(ENTRIES)) {
            root.put(ENTRIES, new CompoundTag());
        }
        return root.getCompound(ENTRIES);
    }

    /**
     * Creates the root on first access and calls migrateLegacy on each call; that returns at once
     * for current data, but even a read for a player without progress leaves a root behind.
     */
    private static CompoundTag root(Player player) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.contains(ROOT_KEY)) {
            persistent.put(ROOT_KEY, new CompoundTag());
        }
        CompoundTag root = persistent.getCompound(ROOT_KEY);
        migrateLegacy(root);
        return root;
    }

    /**
     * Upgrades older layouts in place. A missing data_version reads as 0, so every step runs; data
     * stamped 11 only gets the invalid-id sweep and the compatibility hook.
     */
    static void migrateLegacy(CompoundTag root) {
        int previousDataVersion = root.getInt(DATA_VERSION);
        if (previousDataVersion >= CURRENT_DATA_VERSION) {
            return;
        }
        CompoundTag migratedEntries = root.contains(ENTRIES)
                ? root.getCompound(ENTRIES)
                : new CompoundTag();
        ResourceLocation legacyId = ResourceIds.parseNonBlank(root.getString(LEGACY_QUEST_ID));
        // Folds the root-level single-quest fields into an entry unless entries already holds that
        // id; an ACTIVE legacy quest also becomes the tracked quest.
        if (legacyId != null && !migratedEntries.contains(legacyId.toString())) {
            CompoundTag state = new CompoundTag();
            state.putString(STATUS, root.getString(STATUS));
            state.putInt(CURRENT, root.getInt(CURRENT));
            state.putBoolean(REWARD_GIVEN, root.getBoolean(REWARD_GIVEN));
            migratedEntries.put(legacyId.toString(), state);
            if (QuestStatus.ACTIVE.name().equals(root.getString(STATUS))) {
                root.putString(TRACKED_QUEST_ID, legacyId.toString());
            }
        }
        // Removes enhancement quest entries and a tracked enhancement quest id.
        if (previousDataVersion < 11) {
            for (String questId : List.copyOf(migratedEntries.getAllKeys())) {
                if (questId.startsWith(ENHANCEMENT_QUEST_PREFIX)) {
                    migratedEntries.remove(questId);
                }
            }
            if (root.getString(TRACKED_QUEST_ID)
                    .startsWith(ENHANCEMENT_QUEST_PREFIX)) {
                root.remove(TRACKED_QUEST_ID);
            }
        }
        // Removes entries whose keys do not parse as resource ids.
        if (previousDataVersion < 12) {
            for (String rawId : List.copyOf(migratedEntries.getAllKeys())) {
                if (ResourceIds.parseNonBlank(rawId) == null) {
                    migratedEntries.remove(rawId);
                }
            }
        }
        // QuestLegacyCompatibility applies further version-dependent steps to the same entries
        // before they are stored.
        QuestLegacyCompatibility.migrate(previousDataVersion, root, migratedEntries);
        root.put(ENTRIES, migratedEntries);
        // Root-level legacy fields are removed even when the fold-in was skipped because an entry
        // already existed.
        root.remove(LEGACY_QUEST_ID);
        root.remove(STATUS);
        root.remove(CURRENT);
        root.remove(REWARD_GIVEN);
        // Stamped last; later root() calls then skip migration entirely.
        root.putInt(DATA_VERSION, CURRENT_DATA_VERSION);
    }
}
