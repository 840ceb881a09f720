/*
 * Block entity for a quarry work station that keeps gathered output in three slots, one per mode.
 * The selected mode is a saved field changed by selectMode, while the mode being mined and a stock
 * level of 0 to 3 live in the block state for rendering. produce adds one item for a mode only
 * when the production gate unlocks it and its slot has room.
 */
package com.elneren.megacompanions.content;

import com.elneren.megacompanions.api.CompanionWorkKind;
import com.elneren.megacompanions.api.SoulQuarryProductionGate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class SoulQuarryBlockEntity extends SoulWorkerStationBlockEntity {
    public static final int OUTPUT_SLOT_COUNT = 3;
    private static final String MODE_KEY = "Mode";

    private SoulQuarryMode mode = SoulQuarryMode.STONE;

    public SoulQuarryBlockEntity(BlockPos pos, BlockState state) {
        super(MegaCompanionsContent.SOUL_QUARRY_BLOCK_ENTITY.get(), pos, state, OUTPUT_SLOT_COUNT,
                CompanionWorkKind.GATHER, 0);
    }

    /**
     * Server-only: runs syncStation once the loaded station is in a level.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide()) {
            syncStation();
        }
    }

    public SoulQuarryMode mode() {
        return mode;
    }

    /**
     * Because && binds before ||, an empty slot always accepts, and a filled slot accepts only the
     * same item below its stack limit, e.g. 63 cobblestone passes and 64 does not.
     */
    public boolean canAccept(SoulQuarryMode targetMode) {
        ItemStack existing = outputItem(targetMode.slot());
        return existing.isEmpty() || existing.is(targetMode.output())
                && existing.getCount() < existing.getMaxStackSize();
    }

    /**
     * Off the server, with a client level or no level at all, every mode counts as unlocked; the
     * server asks the production gate using the mode's key.
     */
    public boolean isModeUnlocked(SoulQuarryMode targetMode) {
        return !(level instanceof ServerLevel serverLevel)
                || SoulQuarryProductionGate.allows(serverLevel, worldPosition, targetMode.key());
    }

    /**
     * Adds exactly one item. Growing an existing stack in place does not go through setOutputItem,
     * so syncStation is called here for that case.
     */
    public boolean produce(SoulQuarryMode producedMode) {
        if (!isModeUnlocked(producedMode) || !canAccept(producedMode)) return false;
        ItemStack existing = outputItem(producedMode.slot());
        if (existing.isEmpty()) {
            setOutputItem(producedMode.slot(), producedMode.createOutput());
        } else {
            existing.grow(1);
            syncStation();
        }
        return true;
    }

    public int count(SoulQuarryMode targetMode) {
        return outputItem(targetMode.slot()).getCount();
    }

    /**
     * Writes the mode into the MODE state only when it differs, which avoids redundant block
     * updates; UPDATE_CLIENTS sends the new state to clients. Null or client-side calls do
     * nothing.
     */
    public void beginMining(SoulQuarryMode activeMode) {
        if (activeMode == null || level == null || level.isClientSide()) return;
        BlockState state = getBlockState();
        BlockState next = state.setValue(SoulQuarryBlock.MODE, activeMode.ordinal());
        if (next != state) {
            level.setBlock(worldPosition, next, Block.UPDATE_CLIENTS);
            syncStation();
        }
    }

    /**
     * Rejects out-of-range indices and locked modes; choosing the current mode still counts as
     * success.
     */
    @Override
    public boolean selectMode(ServerPlayer player, int modeIndex) {
        if (modeIndex < 0 || modeIndex >= SoulQuarryMode.values().length) return false;
        SoulQuarryMode next = SoulQuarryMode.values()[modeIndex];
        if (!isModeUnlocked(next)) return false;
        if (next != mode) {
            mode = next;
            syncStation();
        }
        return true;
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.megacompanions.soul_quarry");
    }

    @Override
    protected Direction stationFacing() {
        return getBlockState().getValue(SoulQuarryBlock.FACING);
    }

    @Override
    protected SoulStationPartBlock stationPartBlock() {
        return MegaCompanionsContent.SOUL_QUARRY_PART.get();
    }

    @Override
    protected String foreignMessageKey() {
        return "message.megacompanions.quarry.foreign";
    }

    @Override
    protected int selectedModeIndex() {
        return mode.ordinal();
    }

    @Override
    protected int activeModeIndex() {
        return getBlockState().getValue(SoulQuarryBlock.MODE);
    }

    @Override
    protected int countAt(int modeIndex) {
        return modeIndex >= 0 && modeIndex < SoulQuarryMode.values().length
                ? count(SoulQuarryMode.values()[modeIndex]) : 0;
    }

    /**
     * One bit per mode ordinal, e.g. STONE and COAL unlocked gives 1 | 2 = 3.
     */
    @Override
    protected int unlockedModeBits() {
        int result = 0;
        for (SoulQuarryMode candidate : SoulQuarryMode.values()) {
            if (isModeUnlocked(candidate)) result |= 1 << candidate.ordinal();
        }
        return result;
    }

    /**
     * Stock level from the active mode's count: 0 when empty, then 1 for 1 to 22 items, 2 for 23
     * to 44 and 3 from 45 up, e.g. 30 gives 1 + 29 / 22 = 2.
     */
    @Override
    protected void syncVisualState() {
        if (level == null) return;
        BlockState state = getBlockState();
        SoulQuarryMode activeMode = SoulQuarryMode.values()[state.getValue(SoulQuarryBlock.MODE)];
        int activeCount = count(activeMode);
        int stock = activeCount == 0 ? 0 : Math.min(3, 1 + (activeCount - 1) / 22);
        BlockState next = state.setValue(SoulQuarryBlock.STOCK, stock);
        if (next != state) level.setBlock(worldPosition, next, Block.UPDATE_CLIENTS);
    }

    /**
     * A missing or unrecognised key loads as STONE through byKey.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        mode = SoulQuarryMode.byKey(tag.getString(MODE_KEY));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString(MODE_KEY, mode.key());
    }
}
