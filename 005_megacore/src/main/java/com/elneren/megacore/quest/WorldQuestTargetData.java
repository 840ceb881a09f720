/*
 * Holds the overworld's quest-placement bookkeeping in one saved-data file. It stores each quest's
 * resolved target, its fallback search batch, and per-key placement failures delegated to
 * PlacementFailureLedger. It also keeps the one-shot unseeded repair record with per-owner flags,
 * and reward chest repair versions keyed by quest and exact target. Setting or removing a target
 * also drops that quest's fallback batch, so search state does not outlive a chosen target.
 */
package com.elneren.megacore.quest;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class WorldQuestTargetData extends SavedData {
    private static final String FILE_ID = "megacore_world_quest_targets";
    private static final String TARGETS = "targets";
    private static final String REWARD_CHEST_REPAIR_VERSIONS = "reward_chest_repair_versions";
    private static final String FALLBACK_SEARCH_BATCHES = "fallback_search_batches";
    private static final String PLACEMENT_FAILURES = "placement_failures";
    private static final String UNSEEDED_REPAIR = "unseeded_location_repair_v1";
    private static final String DIMENSION = "dimension";
    private static final String X = "x";
    private static final String Y = "y";
    private static final String Z = "z";

    /**
     * Quest id string to a compound of dimension and x, y, z.
     */
    private final CompoundTag targets;
    private final CompoundTag rewardChestRepairVersions;
    private final CompoundTag fallbackSearchBatches;
    private final PlacementFailureLedger placementFailures;
    /**
     * Per quest id: an int "state" (0 or absent means unevaluated, 1 means evaluated without
     * repair, 2 means repaired) plus one boolean per owner UUID string marking that owner as
     * handled.
     */
    private final CompoundTag unseededRepair;

    private WorldQuestTargetData() {
        this(new CompoundTag(), new CompoundTag(), new CompoundTag(), new CompoundTag(), new CompoundTag());
    }

    private WorldQuestTargetData(CompoundTag targets, CompoundTag rewardChestRepairVersions,
            CompoundTag fallbackSearchBatches, CompoundTag placementFailures, CompoundTag unseededRepair) {
        this.targets = targets;
        this.rewardChestRepairVersions = rewardChestRepairVersions;
        this.fallbackSearchBatches = fallbackSearchBatches;
        this.placementFailures = new PlacementFailureLedger(placementFailures);
        // Copying means edits here never reach the tag handed to load.
        this.unseededRepair = unseededRepair.copy();
    }

    /**
     * Resolves through the overworld for any level passed in, so targets for every dimension live
     * in one file.
     */
    public static WorldQuestTargetData get(ServerLevel level) {
        ServerLevel overworld = level.getServer().overworld();
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(WorldQuestTargetData::new, WorldQuestTargetData::load),
                FILE_ID
        );
    }

    /**
     * A stored entry whose dimension does not parse reads as absent, the same as no entry.
     */
    public Optional<QuestTarget> target(ResourceLocation questId) {
        if (!targets.contains(questId.toString())) {
            return Optional.empty();
        }
        CompoundTag target = targets.getCompound(questId.toString());
        ResourceLocation dimension = ResourceLocation.tryParse(target.getString(DIMENSION));
        if (dimension == null) {
            return Optional.empty();
        }
        return Optional.of(new QuestTarget(dimension, target.getInt(X), target.getInt(Y), target.getInt(Z)));
    }

    public void setTarget(ResourceLocation questId, QuestTarget value) {
        CompoundTag target = new CompoundTag();
        target.putString(DIMENSION, value.dimension().toString());
        target.putInt(X, value.x());
        target.putInt(Y, value.y());
        target.putInt(Z, value.z());
        targets.put(questId.toString(), target);
        fallbackSearchBatches.remove(questId.toString());
        setDirty();
    }

    public void removeTarget(ResourceLocation questId) {
        String key = questId.toString();
        if (targets.contains(key) || fallbackSearchBatches.contains(key)) {
            targets.remove(key);
            fallbackSearchBatches.remove(key);
            setDirty();
        }
    }

    /**
     * A missing entry reads as 0 from getLong before normalization.
     */
    public long fallbackSearchBatch(ResourceLocation questId) {
        return FallbackCandidateBatchPolicy.normalize(fallbackSearchBatches.getLong(questId.toString()));
    }

    public void setFallbackSearchBatch(ResourceLocation questId, long batch) {
        long normalized = FallbackCandidateBatchPolicy.normalize(batch);
        String key = questId.toString();
        // A batch that normalizes to zero is represented by absence, so it is removed rather than
        // stored; both branches mark dirty only on a real change.
        if (normalized == 0L) {
            if (fallbackSearchBatches.contains(key)) {
                fallbackSearchBatches.remove(key);
                setDirty();
            }
            return;
        }
        if (fallbackSearchBatches.getLong(key) != normalized) {
            fallbackSearchBatches.putLong(key, normalized);
            setDirty();
        }
    }

    public void clearFallbackSearchBatch(ResourceLocation questId) {
        String key = questId.toString();
        if (fallbackSearchBatches.contains(key)) {
            fallbackSearchBatches.remove(key);
            setDirty();
        }
    }

    PlacementFailureLedger.FailureStatus placementFailureStatus(String placementKey) {
        return placementFailures.status(placementKey);
    }

    /**
     * The three recorders mark dirty unconditionally and pass back the ledger's status, which
     * repairSafeFailure later reads through placementFailureStatus.
     */
    PlacementFailureLedger.FailureStatus recordSafePlacementFailure(String placementKey) {
        PlacementFailureLedger.FailureStatus failures = placementFailures.recordSafeFailure(placementKey);
        setDirty();
        return failures;
    }

    PlacementFailureLedger.FailureStatus recordPossiblyPartialPlacementFailure(String placementKey) {
        PlacementFailureLedger.FailureStatus failures = placementFailures.recordPossiblyPartialFailure(placementKey);
        setDirty();
        return failures;
    }

    PlacementFailureLedger.FailureStatus recordTerminalPlanningFailure(String placementKey) {
        PlacementFailureLedger.FailureStatus failures = placementFailures.recordTerminalPlanningFailure(placementKey);
        setDirty();
        return failures;
    }

    /**
     * Marks dirty only when the ledger reports that it removed something.
     */
    void clearPlacementFailures(String placementKey) {
        if (placementFailures.clear(placementKey)) {
            setDirty();
        }
    }

    /**
     * getCompound yields an empty compound for a missing quest and getInt yields 0 for a missing
     * key, so an unseen quest reads as state 0.
     */
    int unseededRepairState(ResourceLocation questId) {
        return unseededRepair.getCompound(questId.toString()).getInt("state");
    }

    /**
     * First write wins: once a quest holds state 1 or 2, further calls are ignored, keeping the
     * repair decision fixed.
     */
    void recordUnseededRepair(ResourceLocation questId, boolean repaired) {
        if (unseededRepairState(questId) != 0) {
            return;
        }
        CompoundTag entry = new CompoundTag();
        entry.putInt("state", repaired ? 2 : 1);
        unseededRepair.put(questId.toString(), entry);
        setDirty();
    }

    /**
     * The owner flag lives in the same compound as the state; a missing flag reads false.
     */
    boolean unseededRepairConsumed(ResourceLocation questId, UUID owner) {
        return unseededRepair.getCompound(questId.toString()).getBoolean(owner.toString());
    }

    /**
     * UnseededLocationRepair calls this only after seeing state 2, so the compound fetched here is
     * the one already stored in the map and the flag persists.
     */
    void consumeUnseededRepair(ResourceLocation questId, UUID owner) {
        unseededRepair.getCompound(questId.toString()).putBoolean(owner.toString(), true);
        setDirty();
    }

    /** Zero means no repair version has been recorded for the target. */
    public int rewardChestRepairVersion(ResourceLocation questId, QuestTarget target) {
        return rewardChestRepairVersions.getInt(rewardChestRepairKey(questId, target));
    }

    public void setRewardChestRepairVersion(ResourceLocation questId, QuestTarget target, int version) {
        // Negative versions clamp to 0 and versions only rise: with 3 stored, setting 2 is ignored
        // while setting 5 stores 5.
        int normalized = Math.max(0, version);
        if (normalized <= rewardChestRepairVersion(questId, target)) {
            return;
        }
        rewardChestRepairVersions.putInt(rewardChestRepairKey(questId, target), normalized);
        setDirty();
    }

    /**
     * Because dimension and coordinates are part of the key, a quest moved to a new target starts
     * again at version 0.
     */
    private static String rewardChestRepairKey(ResourceLocation questId, QuestTarget target) {
        return questId + "|" + target.dimension() + "|" + target.x() + "|" + target.y() + "|" + target.z();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put(TARGETS, targets.copy());
        tag.put(REWARD_CHEST_REPAIR_VERSIONS, rewardChestRepairVersions.copy());
        tag.put(FALLBACK_SEARCH_BATCHES, fallbackSearchBatches.copy());
        tag.put(PLACEMENT_FAILURES, placementFailures.persistedCopy());
        tag.put(UNSEEDED_REPAIR, unseededRepair.copy());
        return tag;
    }

    /**
     * Missing sections load as empty compounds; the repair section relies on getCompound, which
     * also yields an empty compound when the key is absent.
     */
    static WorldQuestTargetData load(CompoundTag tag, HolderLookup.Provider registries) {
        return new WorldQuestTargetData(
                tag.contains(TARGETS) ? tag.getCompound(TARGETS) : new CompoundTag(),
                tag.contains(REWARD_CHEST_REPAIR_VERSIONS)
                        ? tag.getCompound(REWARD_CHEST_REPAIR_VERSIONS) : new CompoundTag(),
                tag.contains(FALLBACK_SEARCH_BATCHES)
                        ? tag.getCompound(FALLBACK_SEARCH_BATCHES) : new CompoundTag(),
                tag.contains(PLACEMENT_FAILURES) ? tag.getCompound(PLACEMENT_FAILURES) : new CompoundTag(),
                tag.getCompound(UNSEEDED_REPAIR));
    }
}
