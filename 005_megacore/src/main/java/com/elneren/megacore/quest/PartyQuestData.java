/*
 * Stores each party's quest progress as NBT inside one world-saved data object, keyed by party
 * UUID and then by quest id. Each quest entry holds status, progress counter, kill counts,
 * encounter data, credited deaths and a random guidance epoch. Party-level compounds beside the
 * entries hold completion flags, test backups and per-quest reward ledgers that outlive restarts
 * and removals. Rewards work as a watermark: completions that carry rewards raise a party total,
 * and reconciling a member moves the gap into that member's pending count. Old worlds'
 * reward_eligible maps are folded into the pending ledger lazily, before any read or write that
 * could lose them.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.util.ResourceIds;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class PartyQuestData extends SavedData {
    private static final String FILE_ID = "megacore_party_quests";
    private static final String PARTIES = "parties";
    private static final String ENTRIES = "entries";

    private static final String STATUS = "status";
    private static final String CURRENT = "current";
    private static final String KILL_COUNTS = "kill_counts";
    private static final String TURN_IN_PREPARED = "turn_in_prepared";
    // Legacy only: old worlds stored an eligible-player map here. It is migrated
    // into the pending reward ledger when the quest state is accessed.
    private static final String REWARD_ELIGIBLE = "reward_eligible";
    // Current personal entitlement ledger. Keys are member UUIDs, values are exact
    // unconsumed reward counts.
    private static final String PENDING_REWARDS = "pending_rewards";
    // Players whose pending rewards were inherited from the legacy map and are not
    // yet resolved.
    private static final String LEGACY_REWARD_UNVERIFIED = "legacy_reward_unverified";
    // Per-player receipts for imported or resolved legacy personal rewards, so each
    // one is applied only once.
    private static final String LEGACY_PERSONAL_REWARD_RECEIPTS = "legacy_personal_reward_receipts";
    private static final String COMPLETION_COUNT = "completion_count";
    /** Random per-start epoch. */
    private static final String GUIDANCE_EPOCH = "guidance_epoch";
    // Party-wide completion flags per quest.
    private static final String WORLD_COMPLETIONS = "world_completions";
    // Snapshot of quest states and completions taken before a test, restored
    // afterwards.
    private static final String TEST_BACKUP = "test_backup";
    // Number of reward-bearing completions charged to a party for each quest.
    // Personal entitlement imports do not increment this value.
    private static final String REWARD_COMPLETIONS = "reward_completions";
    // Per-player watermark of reward completions already credited to the pending
    // ledger.
    private static final String CREDITED_COMPLETIONS = "credited_completions";
    // Persisted state for one in-progress encounter and for credited entity deaths.
    private static final String ENCOUNTER = "encounter";
    private static final String CREDITED_DEATHS = "credited_deaths";

    /**
     * Root compound mapping party UUID strings to party compounds; save writes a copy of it and
     * load adopts the stored one.
     */
    private final CompoundTag parties;

    private PartyQuestData() {
        this(new CompoundTag());
    }

    PartyQuestData(CompoundTag parties) {
        this.parties = parties;
    }

    /**
     * Always resolves through the overworld's data storage, so every dimension shares one instance
     * and one file.
     */
    public static PartyQuestData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(PartyQuestData::new, PartyQuestData::load), FILE_ID);
    }

    public boolean hasQuest(UUID partyId, ResourceLocation questId) {
        return state(partyId, questId).contains(STATUS);
    }

    public boolean hasAnyQuest(UUID partyId) {
        return !questIds(partyId).isEmpty();
    }

    /**
     * Keys that fail to parse, and entries without a status field, are skipped.
     */
    public List<ResourceLocation> questIds(UUID partyId) {
        List<ResourceLocation> result = new ArrayList<>();
        // Only expose ids that can be resolved back to actual state.
        for (String rawId : entries(partyId).getAllKeys()) {
            ResourceLocation id = ResourceIds.parseNonBlank(rawId);
            if (id != null && hasQuest(partyId, id)) {
                result.add(id);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Only a missing quest, or one whose status reads as LOCKED, is started. Writing into the
     * existing compound keeps its other fields, such as kill counts and completion count, while
     * status, progress and turn-in flag are reset and a new epoch is drawn.
     */
    void start(UUID partyId, ResourceLocation questId) {
        if (hasQuest(partyId, questId) && status(partyId, questId) != QuestStatus.LOCKED) {
            return;
        }
        CompoundTag state = stateForWrite(partyId, questId);
        state.putString(STATUS, QuestStatus.ACTIVE.name());
        state.putInt(CURRENT, 0);
        state.putBoolean(TURN_IN_PREPARED, false);
        beginGuidanceEpoch(state);
        setDirty();
    }

    /**
     * Unlike start, the whole entry is replaced, so kill counts, encounter data and credited
     * deaths are dropped; only the completion count carries over. The reward ledgers sit at party
     * level and are not touched.
     */
    void restart(UUID partyId, ResourceLocation questId) {
        // Convert legacy reward claims before the state holding them is replaced.
        migrateLegacyRewardEligibility(partyId, questId);
        CompoundTag previous = state(partyId, questId);
        // A state saved as COMPLETED with no stored count still counts once: count 0 and status
        // COMPLETED gives 1.
        int completionCount = Math.max(previous.getInt(COMPLETION_COUNT),
                status(partyId, questId) == QuestStatus.COMPLETED ? 1 : 0);
        CompoundTag replacement = new CompoundTag();
        replacement.putString(STATUS, QuestStatus.ACTIVE.name());
        replacement.putInt(CURRENT, 0);
        replacement.putBoolean(TURN_IN_PREPARED, false);
        replacement.putInt(COMPLETION_COUNT, completionCount);
        beginGuidanceEpoch(replacement);
        entries(partyId).put(questId.toString(), replacement);
        setDirty();
    }

    Optional<UUID> guidanceEpoch(UUID partyId, ResourceLocation questId) {
        return guidanceEpoch(state(partyId, questId));
    }

    /**
     * A new random UUID is written on each start, restart and restore, so a remembered epoch that
     * differs from the current one shows the quest was begun again since it was taken.
     */
    static UUID beginGuidanceEpoch(CompoundTag state) {
        UUID epoch = UUID.randomUUID();
        state.putUUID(GUIDANCE_EPOCH, epoch);
        return epoch;
    }

    static Optional<UUID> guidanceEpoch(CompoundTag state) {
        return state.hasUUID(GUIDANCE_EPOCH)
                ? Optional.of(state.getUUID(GUIDANCE_EPOCH))
                : Optional.empty();
    }

    /**
     * A missing or unrecognised status name falls back to LOCKED instead of throwing.
     */
    public QuestStatus status(UUID partyId, ResourceLocation questId) {
        String raw = state(partyId, questId).getString(STATUS);
        try {
            return QuestStatus.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return QuestStatus.LOCKED;
        }
    }

    /**
     * True if the party-wide completion flag is set or the quest is currently
     * completed.
     */
    public boolean worldQuestCompleted(UUID partyId, ResourceLocation questId) {
        // The party-wide flag lives outside the quest entry, so it stays true after the entry is
        // restarted or removed.
        CompoundTag party = party(partyId);
        String key = questId.toString();
        return party.getCompound(WORLD_COMPLETIONS).getBoolean(key)
                || status(partyId, questId) == QuestStatus.COMPLETED;
    }

    void recordWorldCompletion(UUID partyId, ResourceLocation questId) {
        CompoundTag party = party(partyId);
        CompoundTag completed = party.getCompound(WORLD_COMPLETIONS);
        completed.putBoolean(questId.toString(), true);
        party.put(WORLD_COMPLETIONS, completed);
        setDirty();
    }

    /**
     * Can be called more than once before a restore; each call adds only quests not already in
     * scope, so the first snapshot of a quest is the one kept.
     */
    void saveTestBackup(UUID partyId, List<ResourceLocation> questIds) {
        CompoundTag party = party(partyId);
        CompoundTag backup = party.getCompound(TEST_BACKUP);
        CompoundTag scope = backup.getCompound("scope");
        CompoundTag savedEntries = backup.getCompound(ENTRIES);
        CompoundTag completions = backup.getCompound(WORLD_COMPLETIONS);
        List<ResourceLocation> added = new ArrayList<>();
        for (ResourceLocation questId : questIds) {
            String key = questId.toString();
            if (scope.getBoolean(key)) continue; // Nested rehearsal must not replace the real backup.
            scope.putBoolean(key, true);
            added.add(questId);
            // Records the completion flag as it is now, false if absent, so restore can put back
            // exactly this value.
            completions.putBoolean(key, party.getCompound(WORLD_COMPLETIONS).getBoolean(key));
        }
        // Quests with no entry yet are absent from the snapshot; on restore that absence makes
        // them removed again.
        savedEntries.merge(snapshotQuestStates(partyId, added));
        backup.put("scope", scope);
        backup.put(ENTRIES, savedEntries);
        backup.put(WORLD_COMPLETIONS, completions);
        party.put(TEST_BACKUP, backup);
        setDirty();
    }

    List<ResourceLocation> testBackupScope(UUID partyId) {
        return party(partyId).getCompound(TEST_BACKUP).getCompound("scope").getAllKeys().stream()
                .map(ResourceIds::parseNonBlank).filter(Objects::nonNull).toList();
    }

    /**
     * Only acts on quests inside the backup scope, so completion flags of quests outside a test
     * are never cleared here.
     */
    void clearTestCompletion(UUID partyId, ResourceLocation questId) {
        if (!party(partyId).getCompound(TEST_BACKUP).getCompound("scope").getBoolean(questId.toString())) return;
        party(partyId).getCompound(WORLD_COMPLETIONS).remove(questId.toString());
        setDirty();
    }

    /**
     * Returns false when no backup exists. Only quest entries and completion flags are rolled
     * back; reward ledgers live outside these snapshots and stay as they are.
     */
    boolean restoreTestBackup(UUID partyId) {
        CompoundTag party = party(partyId);
        if (!party.contains(TEST_BACKUP)) return false;
        CompoundTag backup = party.getCompound(TEST_BACKUP);
        List<ResourceLocation> scope = testBackupScope(partyId);
        restoreQuestStates(partyId, scope, backup.getCompound(ENTRIES));
        CompoundTag completions = party.getCompound(WORLD_COMPLETIONS);
        for (ResourceLocation questId : scope) {
            String key = questId.toString();
            // Remove first, then set only if the backed-up value was true, so a flag set during
            // the test is cleared.
            completions.remove(key);
            if (backup.getCompound(WORLD_COMPLETIONS).getBoolean(key)) completions.putBoolean(key, true);
            // Restored quests get a fresh epoch, so anything remembered during the test no longer
            // matches.
            if (hasQuest(partyId, questId)) beginGuidanceEpoch(stateForWrite(partyId, questId));
        }
        party.put(WORLD_COMPLETIONS, completions);
        // Dropping the backup ends the scope, so a later saveTestBackup snapshots anew.
        party.remove(TEST_BACKUP);
        setDirty();
        return true;
    }

    /**
     * Only a change into COMPLETED from another status counts; setting COMPLETED again changes
     * nothing but the status string.
     */
    void setStatus(UUID partyId, ResourceLocation questId, QuestStatus status, Set<UUID> rewardEligible) {
        CompoundTag state = stateForWrite(partyId, questId);
        QuestStatus previous = status(partyId, questId);
        state.putString(STATUS, status.name());
        if (status == QuestStatus.COMPLETED && previous != QuestStatus.COMPLETED) {
            state.putInt(COMPLETION_COUNT, state.getInt(COMPLETION_COUNT) + 1);
            // An empty eligible set bumps the completion count without charging a reward
            // completion, which merge relies on.
            if (!rewardEligible.isEmpty()) {
                CompoundTag totals = party(partyId).getCompound(REWARD_COMPLETIONS);
                totals.putInt(questId.toString(), totals.getInt(questId.toString()) + 1);
                party(partyId).put(REWARD_COMPLETIONS, totals);
                // Each eligible member is reconciled right away, for example party total 2 to 3
                // with watermark 2 gives the member one new pending unit.
                for (UUID member : rewardEligible) {
                    reconcileRewardEntitlements(partyId, questId, member);
                }
            }
        }
        setDirty();
    }

    public boolean everCompleted(UUID partyId, ResourceLocation questId) {
        return state(partyId, questId).getInt(COMPLETION_COUNT) > 0
                || status(partyId, questId) == QuestStatus.COMPLETED;
    }

    public int current(UUID partyId, ResourceLocation questId) {
        return state(partyId, questId).getInt(CURRENT);
    }

    public void setCurrent(UUID partyId, ResourceLocation questId, int current) {
        // Negative progress is stored as 0.
        stateForWrite(partyId, questId).putInt(CURRENT, Math.max(0, current));
        setDirty();
    }

    public boolean turnInPrepared(UUID partyId, ResourceLocation questId) {
        return state(partyId, questId).getBoolean(TURN_IN_PREPARED);
    }

    public void setTurnInPrepared(UUID partyId, ResourceLocation questId) {
        stateForWrite(partyId, questId).putBoolean(TURN_IN_PREPARED, true);
        setDirty();
    }

    public int killCount(UUID partyId, ResourceLocation questId, ResourceLocation entityId) {
        return state(partyId, questId).getCompound(KILL_COUNTS).getInt(entityId.toString());
    }

    public void setKillCount(UUID partyId, ResourceLocation questId, ResourceLocation entityId, int count) {
        CompoundTag state = stateForWrite(partyId, questId);
        // Creates the counts compound on first use and puts it back so the update stays attached
        // to the state.
        CompoundTag counts = state.contains(KILL_COUNTS) ? state.getCompound(KILL_COUNTS) : new CompoundTag();
        counts.putInt(entityId.toString(), Math.max(0, count));
        state.put(KILL_COUNTS, counts);
        setDirty();
    }

    /**
     * Reward entitlements currently available to one member. A missing or negative
     * value is zero.
     */
    public int pendingRewardCount(UUID partyId, ResourceLocation questId, UUID playerId) {
        migrateLegacyRewardEligibility(partyId, questId);
        reconcileRewardEntitlements(partyId, questId, playerId);
        return pendingRewardCount(pendingRewardLedger(partyId, questId), playerId);
    }

    /**
     * Remove one pending unit, after reconciling completions not yet credited to
     * this member.
     */
    public boolean consumeRewardEntitlement(UUID partyId, ResourceLocation questId, UUID playerId) {
        // Reconciles first so units earned by completions not yet credited can be consumed in the
        // same call; returns false when nothing is pending.
        migrateLegacyRewardEligibility(partyId, questId);
        reconcileRewardEntitlements(partyId, questId, playerId);
        CompoundTag pending = pendingRewardLedger(partyId, questId);
        if (!consumePendingReward(pending, playerId)) return false;
        setDirty();
        return true;
    }

    /**
     * The credited watermark stores the party total already paid out to this player. Example:
     * total 5, watermark 3, pending 1 gives missing 2, pending 3, watermark 5. A second call finds
     * missing 0 and does nothing.
     */
    private void reconcileRewardEntitlements(UUID partyId, ResourceLocation questId, UUID playerId) {
        int total = party(partyId).getCompound(REWARD_COMPLETIONS).getInt(questId.toString());
        CompoundTag credited = questLedger(partyId, CREDITED_COMPLETIONS, questId);
        String key = playerId.toString();
        int missing = total - credited.getInt(key);
        if (missing <= 0) return;
        CompoundTag pending = pendingRewardLedger(partyId, questId);
        pending.putInt(key, pending.getInt(key) + missing);
        credited.putInt(key, total);
        setDirty();
    }

    /**
     * With write false the result may be a detached empty compound whose changes are not stored.
     * With write true the compound is attached and the data marked dirty up front, since the
     * caller is expected to change it.
     */
    CompoundTag encounterState(UUID partyId, ResourceLocation questId, boolean write) {
        CompoundTag state = write ? stateForWrite(partyId, questId) : state(partyId, questId);
        if (write && !state.contains(ENCOUNTER)) state.put(ENCOUNTER, new CompoundTag());
        if (write) setDirty();
        return state.getCompound(ENCOUNTER);
    }

    /**
     * Credit one entity death. True only the first time this entity is credited for
     * the quest.
     */
    boolean creditDeath(UUID partyId, ResourceLocation questId, UUID entityId) {
        CompoundTag state = stateForWrite(partyId, questId);
        CompoundTag deaths = state.getCompound(CREDITED_DEATHS);
        if (deaths.getBoolean(entityId.toString())) return false;
        deaths.putBoolean(entityId.toString(), true);
        state.put(CREDITED_DEATHS, deaths);
        setDirty();
        return true;
    }

    /**
     * Resolve one player's unverified legacy reward. If it was already given, one
     * pending unit is consumed.
     */
    boolean resolveLegacyRewardEligibility(UUID partyId, ResourceLocation questId, UUID playerId,
                                           boolean legacyRewardGiven) {
        migrateLegacyRewardEligibility(partyId, questId);
        CompoundTag unresolved = legacyRewardUnverifiedLedger(partyId, questId);
        String playerKey = playerId.toString();
        if (!unresolved.getBoolean(playerKey)) return false;
        unresolved.remove(playerKey);
        legacyPersonalRewardReceiptLedger(partyId, questId).putBoolean(playerKey, true);
        if (legacyRewardGiven) {
            // The result is ignored: with no pending unit left, nothing is taken.
            consumePendingReward(pendingRewardLedger(partyId, questId), playerId);
        }
        setDirty();
        return true;
    }

    /**
     * Shares the receipt ledger with resolveLegacyRewardEligibility; a player with a receipt from
     * either path gets nothing more.
     */
    boolean importLegacyPersonalRewardEntitlement(UUID partyId, ResourceLocation questId, UUID playerId) {
        migrateLegacyRewardEligibility(partyId, questId);
        CompoundTag receipts = legacyPersonalRewardReceiptLedger(partyId, questId);
        String playerKey = playerId.toString();
        if (receipts.getBoolean(playerKey)) return false;
        addRewardEntitlements(partyId, questId, Set.of(playerId));
        receipts.putBoolean(playerKey, true);
        setDirty();
        return true;
    }

    /**
     * Status can only move up by rank and progress only up, negative imports counting as 0.
     * Example: existing ACTIVE with progress 3, import COMPLETED with progress 1 gives COMPLETED
     * with 3 and true.
     */
    boolean merge(UUID partyId, ResourceLocation questId, QuestStatus importedStatus,
                  int importedCurrent, Set<UUID> rewardEligible) {
        boolean existed = hasQuest(partyId, questId);
        QuestStatus existingStatus = status(partyId, questId);
        int existingCurrent = current(partyId, questId);
        QuestStatus mergedStatus = statusRank(importedStatus) > statusRank(existingStatus) ? importedStatus : existingStatus;
        int mergedCurrent = Math.max(existingCurrent, Math.max(0, importedCurrent));
        boolean changed = !existed || mergedStatus != existingStatus || mergedCurrent != existingCurrent;
        // A new entry starts ACTIVE, so an imported LOCKED status is applied through the else
        // branch below.
        if (!existed) start(partyId, questId);
        setCurrent(partyId, questId, mergedCurrent);
        if (mergedStatus == QuestStatus.COMPLETED) {
            // Advance the status without charging a reward completion; eligible
            // players receive personal entitlements instead.
            setStatus(partyId, questId, mergedStatus, Set.of());
            for (UUID playerId : rewardEligible) {
                // Each eligible player receives at most one imported entitlement.
                changed |= importLegacyPersonalRewardEntitlement(partyId, questId, playerId);
            }
        } else if (mergedStatus != status(partyId, questId)) {
            // Compares with the live status since start may already have set ACTIVE.
            setStatus(partyId, questId, mergedStatus, Set.of());
        }
        return changed;
    }

    /**
     * Only the entry is removed; completion flags, reward ledgers and watermarks at party level
     * remain.
     */
    public void removeQuest(UUID partyId, ResourceLocation questId) {
        // Migrate legacy reward claims before the state that holds them is removed.
        migrateLegacyRewardEligibility(partyId, questId);
        CompoundTag entries = entries(partyId);
        if (entries.contains(questId.toString())) {
            entries.remove(questId.toString());
            setDirty();
        }
    }

    /**
     * Copy the given quest-state entries so they can be restored later.
     */
    CompoundTag snapshotQuestStates(UUID partyId, List<ResourceLocation> questIds) {
        return snapshotQuestStates(entries(partyId), questIds);
    }

    void restoreQuestStates(UUID partyId, List<ResourceLocation> questIds, CompoundTag snapshot) {
        restoreQuestStates(entries(partyId), questIds, snapshot);
        setDirty();
    }

    /**
     * The copy is deep, so later changes to the party do not leak into the checkpoint.
     */
    PartyStateCheckpoint snapshotPartyState(UUID partyId) {
        String key = partyId.toString();
        return new PartyStateCheckpoint(parties.contains(key),
                parties.contains(key) ? parties.getCompound(key).copy() : new CompoundTag());
    }

    /**
     * Skips the write, and the dirty mark, when presence and contents already match the
     * checkpoint.
     */
    void restorePartyState(UUID partyId, PartyStateCheckpoint checkpoint) {
        String key = partyId.toString();
        boolean currentPresent = parties.contains(key);
        if (currentPresent == checkpoint.present()
                && (!currentPresent || parties.getCompound(key).equals(checkpoint.state()))) {
            return;
        }
        if (checkpoint.present()) {
            // Copies again so the checkpoint stays reusable after the restored state is changed.
            parties.put(key, checkpoint.state().copy());
        } else {
            parties.remove(key);
        }
        setDirty();
    }

    static CompoundTag snapshotQuestStates(CompoundTag currentEntries, List<ResourceLocation> questIds) {
        CompoundTag snapshot = new CompoundTag();
        for (ResourceLocation questId : questIds) {
            String rawId = questId.toString();
            if (currentEntries.contains(rawId)) {
                snapshot.put(rawId, currentEntries.getCompound(rawId).copy());
            }
        }
        return snapshot;
    }

    /**
     * Each listed quest is removed before the copy goes back, so quests absent from the snapshot
     * end up with no entry.
     */
    static void restoreQuestStates(CompoundTag currentEntries, List<ResourceLocation> questIds,
                                   CompoundTag snapshot) {
        for (ResourceLocation questId : questIds) {
            String rawId = questId.toString();
            currentEntries.remove(rawId);
            if (snapshot.contains(rawId)) {
                currentEntries.put(rawId, snapshot.getCompound(rawId).copy());
            }
        }
    }

    /**
     * Drops the whole party, including ledgers, completion flags and any test backup.
     */
    public void clear(UUID partyId) {
        if (parties.contains(partyId.toString())) {
            parties.remove(partyId.toString());
            setDirty();
        }
    }

    record PartyStateCheckpoint(boolean present, CompoundTag state) {}

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put(PARTIES, parties.copy());
        return tag;
    }

    /**
     * The stored compound is adopted as it is rather than copied; a missing parties key gives an
     * empty store.
     */
    private static PartyQuestData load(CompoundTag tag, HolderLookup.Provider registries) {
        return new PartyQuestData(tag.contains(PARTIES) ? tag.getCompound(PARTIES) : new CompoundTag());
    }

    /**
     * For reads only: a missing quest yields a new detached compound, so changes to it are lost.
     * It still goes through party, which inserts an empty party entry without marking the data
     * dirty.
     */
    private CompoundTag state(UUID partyId, ResourceLocation questId) {
        CompoundTag entries = entries(partyId);
        return entries.contains(questId.toString()) ? entries.getCompound(questId.toString()) : new CompoundTag();
    }

    /**
     * Attaches an empty entry when missing so callers can write into the returned compound
     * directly.
     */
    private CompoundTag stateForWrite(UUID partyId, ResourceLocation questId) {
        CompoundTag entries = entries(partyId);
        if (!entries.contains(questId.toString())) {
            entries.put(questId.toString(), new CompoundTag());
        }
        return entries.getCompound(questId.toString());
    }

    private CompoundTag entries(UUID partyId) {
        return party(partyId).getCompound(ENTRIES);
    }

    /**
     * Also repairs a stored party that lacks an entries compound, so entries never returns a
     * detached tag.
     */
    private CompoundTag party(UUID partyId) {
        // Create the party and its entries compound on first access.
        String rawPartyId = partyId.toString();
        if (!parties.contains(rawPartyId)) {
            CompoundTag party = new CompoundTag();
            party.put(ENTRIES, new CompoundTag());
            parties.put(rawPartyId, party);
        }
        CompoundTag party = parties.getCompound(rawPartyId);
        if (!party.contains(ENTRIES)) party.put(ENTRIES, new CompoundTag());
        return party;
    }

    /**
     * The count is stored only while below the cap, so it never overflows past Integer.MAX_VALUE;
     * negative stored values count as 0 before adding.
     */
    private void addRewardEntitlements(UUID partyId, ResourceLocation questId, Set<UUID> rewardEligible) {
        // Migrate legacy claims first, then add one pending unit per player, capped
        // at Integer.MAX_VALUE.
        migrateLegacyRewardEligibility(partyId, questId);
        CompoundTag pending = pendingRewardLedger(partyId, questId);
        for (UUID playerId : rewardEligible) {
            String playerKey = playerId.toString();
            int current = Math.max(0, pending.getInt(playerKey));
            if (current < Integer.MAX_VALUE) pending.putInt(playerKey, current + 1);
        }
    }

    /**
     * Reads through state, so a quest with no entry or no legacy map returns false without
     * creating anything. Once converted, the legacy key is removed so the conversion runs once.
     */
    private boolean migrateLegacyRewardEligibility(UUID partyId, ResourceLocation questId) {
        CompoundTag state = state(partyId, questId);
        if (!state.contains(REWARD_ELIGIBLE)) return false;
        CompoundTag legacy = state.getCompound(REWARD_ELIGIBLE);
        CompoundTag pending = pendingRewardLedger(partyId, questId);
        CompoundTag unresolved = legacyRewardUnverifiedLedger(partyId, questId);
        for (String playerKey : legacy.getAllKeys()) {
            try {
                UUID playerId = UUID.fromString(playerKey);
                int legacyCount = Math.max(0, legacy.getInt(playerKey));
                if (legacyCount <= 0) continue;
                // Keep the larger of the existing pending count and the legacy count.
                int current = pendingRewardCount(pending, playerId);
                pending.putInt(playerKey, Math.max(current, legacyCount));
                // Inherited units stay unverified until resolved.
                unresolved.putBoolean(playerKey, true);
            } catch (IllegalArgumentException ignored) {
                // Skip keys that are not player UUIDs.
            }
        }
        state.remove(REWARD_ELIGIBLE);
        setDirty();
        return true;
    }

    private CompoundTag pendingRewardLedger(UUID partyId, ResourceLocation questId) {
        return questLedger(partyId, PENDING_REWARDS, questId);
    }

    private CompoundTag legacyRewardUnverifiedLedger(UUID partyId, ResourceLocation questId) {
        return questLedger(partyId, LEGACY_REWARD_UNVERIFIED, questId);
    }

    private CompoundTag legacyPersonalRewardReceiptLedger(UUID partyId, ResourceLocation questId) {
        return questLedger(partyId, LEGACY_PERSONAL_REWARD_RECEIPTS, questId);
    }

    /**
     * Nests ledgerKey, then quest id, then player keys, at party level, creating missing levels on
     * the way without marking the data dirty.
     */
    private CompoundTag questLedger(UUID partyId, String ledgerKey, ResourceLocation questId) {
        CompoundTag party = party(partyId);
        if (!party.contains(ledgerKey)) party.put(ledgerKey, new CompoundTag());
        CompoundTag quests = party.getCompound(ledgerKey);
        String questKey = questId.toString();
        if (!quests.contains(questKey)) quests.put(questKey, new CompoundTag());
        return quests.getCompound(questKey);
    }

    static int pendingRewardCount(CompoundTag pending, UUID playerId) {
        return Math.max(0, pending.getInt(playerId.toString()));
    }

    /**
     * Decrements one unit and removes the key at the last one, so an emptied ledger holds no zero
     * entries.
     */
    static boolean consumePendingReward(CompoundTag pending, UUID playerId) {
        String playerKey = playerId.toString();
        int current = pendingRewardCount(pending, playerId);
        if (current <= 0) return false;
        if (current == 1) pending.remove(playerKey); else pending.putInt(playerKey, current - 1);
        return true;
    }

    /**
     * Gives merge its order LOCKED < ACTIVE < COMPLETED; equal ranks keep the existing status.
     */
    private static int statusRank(QuestStatus status) {
        return switch (status) {
            case LOCKED -> 0;
            case ACTIVE -> 1;
            case COMPLETED -> 2;
        };
    }
}
