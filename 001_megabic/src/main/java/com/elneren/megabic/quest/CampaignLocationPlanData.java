/*
 * Persists the campaign plan's flags in the overworld's data storage: initialized, enabled,
 * complete, failed, the last failed quest and the plan version. On load the stored flags go
 * through the policy's migration. Both migration and first-time initialization mark the data dirty
 * only when the policy reports a change.
 */
package com.elneren.megabic.quest;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class CampaignLocationPlanData extends SavedData {
    private static final String FILE_ID = "megabic_campaign_tower_plan";
    private static final String INITIALIZED = "initialized";
    private static final String ENABLED = "enabled";
    private static final String COMPLETE = "complete";
    private static final String FAILED = "failed";
    private static final String FAILED_QUEST = "failed_quest";
    private static final String PLAN_VERSION = "plan_version";

    private boolean initialized;
    private boolean enabled;
    private boolean complete;
    private boolean failed;
    /**
     * Never null, because the constructor replaces a null value.
     */
    private String failedQuest;
    private int planVersion;

    CampaignLocationPlanData() {
        this(false, false, false, false, "", 0);
    }

    private CampaignLocationPlanData(
            boolean initialized, boolean enabled, boolean complete, boolean failed,
            String failedQuest, int planVersion) {
        this.initialized = initialized;
        this.enabled = enabled;
        this.complete = complete;
        this.failed = failed;
        this.failedQuest = failedQuest == null ? "" : failedQuest;
        // A negative version is clamped to 0, which the migration treats as older than current.
        this.planVersion = Math.max(0, planVersion);
    }

    /**
     * Always stored in the overworld, whatever level is passed, so all dimensions share one plan.
     * On first access the no-argument constructor yields an uninitialized, disabled plan.
     */
    static CampaignLocationPlanData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(CampaignLocationPlanData::new, CampaignLocationPlanData::load),
                FILE_ID);
    }

    boolean initialized() { return initialized; }

    boolean enabled() { return enabled; }

    boolean complete() { return complete; }

    boolean failed() { return failed; }

    String failedQuest() { return failedQuest; }

    int planVersion() { return planVersion; }

    void initialize(boolean enableForNewWorld) {
        // Takes effect once per world; later calls return early, so an existing plan is never
        // overwritten.
        if (initialized) return;
        apply(CampaignLocationPlanPolicy.initialize(enableForNewWorld));
    }

    void markComplete() {
        if (complete) return;
        complete = true;
        setDirty();
    }

    void markFailed(ResourceLocation questId) {
        // Repeating the same failed quest changes nothing. A different quest replaces the recorded
        // one and dirties the data.
        if (failed && failedQuest.equals(questId.toString())) return;
        failed = true;
        failedQuest = questId.toString();
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean(INITIALIZED, initialized);
        tag.putBoolean(ENABLED, enabled);
        tag.putBoolean(COMPLETE, complete);
        tag.putBoolean(FAILED, failed);
        tag.putString(FAILED_QUEST, failedQuest);
        tag.putInt(PLAN_VERSION, planVersion);
        return tag;
    }

    /**
     * Copies only the four fields the policy manages and leaves the failure fields untouched.
     */
    private void apply(CampaignLocationPlanPolicy.State state) {
        initialized = state.initialized();
        enabled = state.enabled();
        complete = state.complete();
        planVersion = state.planVersion();
        if (state.changed()) setDirty();
    }

    static CampaignLocationPlanData load(CompoundTag tag, HolderLookup.Provider registries) {
        // Missing keys read as false and 0. An initialized plan with no stored version therefore
        // migrates: it is disabled and moved to the current version.
        CampaignLocationPlanPolicy.State state = CampaignLocationPlanPolicy.migrate(
                tag.getBoolean(INITIALIZED), tag.getBoolean(ENABLED), tag.getBoolean(COMPLETE),
                tag.getInt(PLAN_VERSION));
        CampaignLocationPlanData data = new CampaignLocationPlanData(
                state.initialized(), state.enabled(), state.complete(),
                tag.getBoolean(FAILED), tag.getString(FAILED_QUEST), state.planVersion());
        // Marking dirty straight after load makes the migrated flags get written back on the next
        // save.
        if (state.changed()) data.setDirty();
        return data;
    }
}
