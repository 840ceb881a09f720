/*
 * Runs the controller block entity of a four-crop soul farm. It tracks the selected mode, a
 * bitmask of unlocked modes and four output slots, one per mode, that fill one item at a time.
 * selectMode switches modes, and charges the mode's unlock item the first time a mode is chosen.
 * produce adds one crop to a mode's slot when there is room. beginGrowing and setGrowthStage write
 * the active crop and growth stage into the controller's block state, and setGrowthStage pushes
 * that state to the structure's part blocks.
 */
package com.elneren.megacompanions.content;

import com.elneren.megacompanions.api.CompanionWorkKind;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class SoulFarmBlockEntity extends SoulWorkerStationBlockEntity {
    public static final int OUTPUT_SLOT_COUNT = 4;

    private static final String MODE_KEY = "Mode";
    private static final String UNLOCKED_KEY = "UnlockedModes";

    private SoulFarmMode mode = SoulFarmMode.WHEAT;
    /**
     * Bitmask with bit 1 << ordinal per mode; it starts with only WHEAT's bit (value 1) set.
     */
    private int unlockedModes = SoulFarmMode.WHEAT.unlockBit();

    public SoulFarmBlockEntity(BlockPos pos, BlockState state) {
        super(MegaCompanionsContent.SOUL_FARM_BLOCK_ENTITY.get(), pos, state, OUTPUT_SLOT_COUNT, CompanionWorkKind.GARDEN, 1);
    }

    public SoulFarmMode mode() {
        return mode;
    }

    public int unlockedModes() {
        return unlockedModes;
    }

    /**
     * Tests the mode's single bit, e.g. POTATO has bit 4, so unlockedModes 5 (WHEAT and POTATO)
     * gives true and 3 gives false.
     */
    public boolean isUnlocked(SoulFarmMode targetMode) {
        return (unlockedModes & targetMode.unlockBit()) != 0;
    }

    public boolean canAccept(SoulFarmMode targetMode) {
        // A slot has room when it is empty, or when it holds this mode's own output item below its
        // max stack size; a full stack or a different item blocks production.
        ItemStack existing = outputItem(targetMode.slot());
        return existing.isEmpty() || (existing.is(targetMode.output()) && existing.getCount() < existing.getMaxStackSize());
    }

    public boolean produce(SoulFarmMode producedMode) {
        // A locked mode or a full slot returns false and leaves everything unchanged.
        if (!isUnlocked(producedMode) || !canAccept(producedMode)) {
            return false;
        }
        ItemStack existing = outputItem(producedMode.slot());
        if (existing.isEmpty()) {
            setOutputItem(producedMode.slot(), producedMode.createOutput());
        } else {
            // Growing the stored stack in place does not go through setOutputItem, so syncStation
            // is called here directly.
            existing.grow(1);
            syncStation();
        }
        return true;
    }

    public int count(SoulFarmMode targetMode) {
        return outputItem(targetMode.slot()).getCount();
    }

    public void beginGrowing(SoulFarmMode activeMode) {
        // Block-state writes happen only on the server and need a level; a null mode is ignored.
        if (activeMode == null || getLevel() == null || getLevel().isClientSide()) {
            return;
        }
        BlockState state = getBlockState();
        // Sets the crop property to the mode's ordinal and resets growth to 0; activeModeIndex
        // reads this crop back, and it can differ from the selected mode.
        BlockState next = state.setValue(SoulFarmBlock.CROP, activeMode.ordinal()).setValue(SoulFarmBlock.GROWTH, 0);
        // setBlock is skipped when nothing changed, but syncStation runs either way.
        if (next != state) {
            getLevel().setBlock(worldPosition, next, Block.UPDATE_CLIENTS);
        }
        syncStation();
    }

    public void setGrowthStage(int growthStage) {
        if (getLevel() == null) {
            return;
        }
        BlockState state = getBlockState();
        // Clamps into the property's 0..3 range, e.g. 5 becomes 3 and -2 becomes 0.
        int bounded = Math.max(0, Math.min(3, growthStage));
        BlockState next = state.setValue(SoulFarmBlock.GROWTH, bounded);
        if (next != state) {
            getLevel().setBlock(worldPosition, next, Block.UPDATE_CLIENTS);
        }
        // Part blocks are refreshed from the new state even when the controller's state was
        // already equal.
        SoulStationStructure.syncPartVisuals(getLevel(), worldPosition, stationFacing(), stationPartBlock(), next);
    }

    @Override
    public boolean selectMode(ServerPlayer player, int modeIndex) {
        // Rejects indexes outside the mode list before they are used as an array index.
        if (modeIndex < 0 || modeIndex >= SoulFarmMode.values().length) {
            return false;
        }
        SoulFarmMode requested = SoulFarmMode.values()[modeIndex];
        // A locked mode must be paid for with one unlock item; if the player has none, the message
        // names the needed item and the mode stays as it was.
        if (!isUnlocked(requested)) {
            if (!consumeUnlockItem(player, requested)) {
                player.displayClientMessage(Component.translatable(
                    "message.megacompanions.farm.unlock_required",
                    requested.createUnlockItem().getHoverName()
                ), true);
                return false;
            }
            // The bit stays set and is saved, so later selections of this mode cost nothing.
            unlockedModes |= requested.unlockBit();
        }
        if (mode != requested) {
            mode = requested;
        }
        syncStation();
        return true;
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.megacompanions.soul_farm");
    }

    @Override
    protected Direction stationFacing() {
        return getBlockState().getValue(SoulFarmBlock.FACING);
    }

    @Override
    protected SoulStationPartBlock stationPartBlock() {
        return MegaCompanionsContent.SOUL_FARM_PART.get();
    }

    @Override
    protected String foreignMessageKey() {
        return "message.megacompanions.farm.foreign";
    }

    @Override
    protected int selectedModeIndex() {
        return mode.ordinal();
    }

    @Override
    protected int activeModeIndex() {
        // Reads the crop set on the block state by beginGrowing, not the mode the player selected.
        return getBlockState().getValue(SoulFarmBlock.CROP);
    }

    @Override
    protected int countAt(int modeIndex) {
        return modeIndex >= 0 && modeIndex < SoulFarmMode.values().length ? count(SoulFarmMode.values()[modeIndex]) : 0;
    }

    @Override
    protected int unlockedModeBits() {
        return unlockedModes;
    }

    @Override
    protected void syncVisualState() {
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // WHEAT's bit is OR'd in, so a missing tag, which reads as 0, still leaves WHEAT unlocked.
        unlockedModes = tag.getInt(UNLOCKED_KEY) | SoulFarmMode.WHEAT.unlockBit();
        mode = SoulFarmMode.byKey(tag.getString(MODE_KEY));
        // A saved mode that is not among the unlocked bits falls back to WHEAT, so the selected
        // mode is always unlocked after loading.
        if (!isUnlocked(mode)) {
            mode = SoulFarmMode.WHEAT;
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString(MODE_KEY, mode.key());
        tag.putInt(UNLOCKED_KEY, unlockedModes);
    }

    private static boolean consumeUnlockItem(ServerPlayer player, SoulFarmMode mode) {
        // Players with instabuild, as in creative mode, unlock without paying.
        if (player.getAbilities().instabuild) {
            return true;
        }
        // Scans the inventory in slot order and takes one item from the first matching stack.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(mode.unlockItem())) {
                stack.shrink(1);
                player.getInventory().setChanged();
                return true;
            }
        }
        return false;
    }
}
