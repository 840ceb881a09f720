/*
 * A block entity holding two nullable UUIDs for one altar: the bound echo entity and the reward
 * encounter id. Both are saved to NBT under ActiveEcho and RewardEncounter and read back, with a
 * missing tag reading as null. Each mutation that changes a value calls `setChanged` so the chunk
 * is marked for saving.
 */
package com.elneren.megabic.content;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class EchoAltarBlockEntity extends BlockEntity {
    private static final String ACTIVE_ECHO_KEY = "ActiveEcho";
    private java.util.UUID activeEcho;

    /** Persisted id of the reward encounter started at this altar. */
    private java.util.UUID rewardId;

    public java.util.UUID rewardId() { return rewardId; }
    /**
     * Overwrites any earlier id. Passing null clears it, and the tag is then left out on the next
     * save.
     */
    public void beginReward(java.util.UUID id) { rewardId = id; setChanged(); }

    public EchoAltarBlockEntity(BlockPos pos, BlockState state) {
        super(MegaBicContent.ECHO_ALTAR_BLOCK_ENTITY.get(), pos, state);
    }

    /** Persisted id of the echo entity bound to this altar. */
    public java.util.UUID activeEcho() { return activeEcho; }
    /**
     * A null argument is never bound, even when no echo is bound.
     */
    public boolean isBoundTo(java.util.UUID entityId) { return entityId != null && entityId.equals(activeEcho); }
    /**
     * The id must be non-null, since `equals` is called on it. The chunk is marked dirty only when
     * the binding actually changes.
     */
    public void bind(java.util.UUID entityId) { if (!entityId.equals(activeEcho)) { activeEcho = entityId; setChanged(); } }
    /**
     * Only the currently bound id can clear the binding, so clearing with any other id leaves it
     * in place.
     */
    public void clear(java.util.UUID entityId) { if (isBoundTo(entityId)) { activeEcho = null; setChanged(); } }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Both fields are reset to null when their tag is absent, so loading replaces rather than
        // keeps earlier in-memory values.
        activeEcho = tag.hasUUID(ACTIVE_ECHO_KEY) ? tag.getUUID(ACTIVE_ECHO_KEY) : null;
        rewardId = tag.hasUUID("RewardEncounter") ? tag.getUUID("RewardEncounter") : null;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (rewardId != null) tag.putUUID("RewardEncounter", rewardId);
        if (activeEcho != null) tag.putUUID(ACTIVE_ECHO_KEY, activeEcho);
    }
}
