/*
 * Base block entity for the centre controller of a small station, shared by quarry and farm
 * subclasses that supply facing, part block, mode data and visual sync. Its inventory holds the
 * output slots followed by one seal slot and one upgrade slot. Inserting or removing the seal
 * keeps definitionId and workerId in step and releases or restarts the worker through
 * SoulWorkpostService. syncStation is the common path after a change: it marks the entity dirty
 * and, on the server, refreshes the controller, its surrounding parts and clients. Saved data also
 * tracks a one-time migration from a nearby legacy workpost.
 */
package com.elneren.megacompanions.content;

import com.elneren.megacompanions.api.CompanionDefinition;
import com.elneren.megacompanions.api.CompanionRegistry;
import com.elneren.megacompanions.api.CompanionWorkKind;
import com.elneren.megacompanions.runtime.SoulWorkpostService;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 小工作站的中心控制器，统一持有伙伴密封、强化槽和输出库存。
 *
 * <p>矿机与农场复用同一套库存、开放交互和运行时绑定，子类只需提供站种差异。</p>
 */
public abstract class SoulWorkerStationBlockEntity extends BaseContainerBlockEntity
        implements WorldlyContainer, SoulWorkerController {
    /**
     * Number of integers exposed by menuData(). It matches switch cases 0 through 11.
     */
    public static final int DATA_COUNT = 12;
    /**
     * Values of stationKind. They are sent as menu index 0 and decide whether index 2 reports
     * quarry or farm progress.
     */
    public static final int KIND_QUARRY = 0;
    public static final int KIND_FARM = 1;

    private static final String OWNER_KEY = "Owner";
    private static final String DEFINITION_KEY = "Definition";
    private static final String WORKER_KEY = "Worker";
    private static final String LEGACY_WORKPOST_KEY = "LinkedWorkpost";
    private static final String LEGACY_MIGRATION_CHECKED_KEY = "LegacyMigrationChecked";

    /**
     * Slot layout: 0..outputSlotCount-1 are outputs, outputSlotCount is the seal and
     * outputSlotCount+1 is the upgrade. Example: with 9 outputs the seal is slot 9, the upgrade is
     * slot 10, and the container size is 11.
     */
    private final int outputSlotCount;
    private final int[] outputSlots;
    private final CompanionWorkKind expectedWorkKind;
    private final int stationKind;
    /**
     * Replaced wholesale by setItems and loadAdditional, so it is not final.
     */
    private NonNullList<ItemStack> items;
    private UUID ownerId;
    private ResourceLocation definitionId;
    private UUID workerId;
    /**
     * Saved position of a linked legacy workpost. It is checked first during migration and cleared
     * once a seal is migrated in.
     */
    private BlockPos legacyLinkedWorkpost;
    private boolean legacyMigrationChecked;
    /**
     * Set by prepareForRemoval and read through isDismantling. It is not saved.
     */
    private boolean dismantling;

    protected SoulWorkerStationBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state,
                                           int outputSlotCount, CompanionWorkKind expectedWorkKind, int stationKind) {
        super((BlockEntityType) type, pos, state);
        this.outputSlotCount = outputSlotCount;
        this.expectedWorkKind = expectedWorkKind;
        this.stationKind = stationKind;
        this.outputSlots = new int[outputSlotCount];
        for (int slot = 0; slot < outputSlotCount; slot++) {
            outputSlots[slot] = slot;
        }
        this.items = NonNullList.withSize(outputSlotCount + 2, ItemStack.EMPTY);
    }

    public final int outputSlotCount() {
        return outputSlotCount;
    }

    /**
     * The seal and upgrade slots follow the output slots, so their indices shift with
     * outputSlotCount.
     */
    public final int sealSlot() {
        return outputSlotCount;
    }

    public final int upgradeSlot() {
        return outputSlotCount + 1;
    }

    public final int stationKind() {
        return stationKind;
    }

    @Override
    public final UUID ownerId() {
        return ownerId;
    }

    @Override
    public final ResourceLocation definitionId() {
        return definitionId;
    }

    @Override
    public final UUID workerId() {
        return workerId;
    }

    /**
     * Resolved from the seal stack on each call. It can differ from the stored definitionId until
     * setItem or validatePhysicalSeal resyncs them.
     */
    public final CompanionDefinition installedDefinition() {
        return CompanionRegistry.findBySeal(items.get(sealSlot()));
    }

    @Override
    public final int upgradeTier() {
        return CompanionUpgradeItem.tier(items.get(upgradeSlot()));
    }

    public final boolean isOwnedBy(UUID playerId) {
        return ownerId != null && ownerId.equals(playerId);
    }

    public final boolean canControl(Player player) {
        return true;
    }

    public final boolean canCollectOutput(Player player) {
        return canControl(player);
    }

    public final boolean claim(Player player) {
        return claim(player.getUUID());
    }

    /**
     * The first claimant becomes the owner. After that the call only reports whether playerId is
     * that owner and never changes ownership.
     */
    public final boolean claim(UUID playerId) {
        if (ownerId != null) {
            return ownerId.equals(playerId);
        }
        ownerId = playerId;
        syncStation();
        return true;
    }

    public final boolean canInstall(ServerPlayer player, ItemStack stack) {
        CompanionDefinition definition = CompanionRegistry.findBySeal(stack);
        return canControl(player) && acceptsDefinition(definition);
    }

    /**
     * 快速放入手持物品。
     *
     * <p>升级物品在已安装伙伴时进入空闲强化槽；伙伴密封进入空闲密封槽并立即启动工作。</p>
     */
    public final boolean quickInsert(ServerPlayer player, ItemStack heldStack) {
        if (!canControl(player)) {
            // Returns true after showing the message, so the interaction is reported as handled
            // even though nothing was inserted.
            player.displayClientMessage(Component.translatable(foreignMessageKey()), true);
            return true;
        }

        // Upgrade items are tested first. An upgrade is accepted only when a seal is installed and
        // the upgrade slot is empty, and exactly one item leaves the held stack.
        if (CompanionUpgradeItem.tier(heldStack) > 0) {
            if (installedDefinition() == null || !getItem(upgradeSlot()).isEmpty()) {
                return false;
            }
            claim(player);
            setItem(upgradeSlot(), heldStack.copyWithCount(1));
            heldStack.shrink(1);
            return true;
        }

        CompanionDefinition definition = CompanionRegistry.findBySeal(heldStack);
        // A non-acceptable seal, or any seal while the seal slot is occupied, returns false with
        // the held stack untouched.
        if (!acceptsDefinition(definition) || !getItem(sealSlot()).isEmpty()) {
            return false;
        }
        claim(player);
        setItem(sealSlot(), heldStack.copyWithCount(1));
        heldStack.shrink(1);
        startWorkerNow();
        return true;
    }

    @Override
    public final void bindWorker(UUID entityId) {
        // entityId must be non-null. The entity is marked dirty only when the bound UUID actually
        // changes.
        if (!entityId.equals(workerId)) {
            workerId = entityId;
            setChanged();
        }
    }

    @Override
    public final void clearWorker(UUID entityId) {
        // Acts only for the currently bound UUID, so a call carrying another entity's id leaves
        // the binding intact.
        if (entityId != null && entityId.equals(workerId)) {
            workerId = null;
            setChanged();
        }
    }

    @Override
    public final boolean validatePhysicalSeal() {
        CompanionDefinition installed = installedDefinition();
        // Resyncs definitionId with the seal actually in the slot. Example: if the seal was
        // swapped for another accepted companion, the old worker is released, definitionId becomes
        // the new id, workerId is cleared, and the method still returns true. With no acceptable
        // seal it returns false.
        if (installed == null || !acceptsDefinition(installed) || !installed.id().equals(definitionId)) {
            SoulWorkpostService.release(this);
            definitionId = installed != null && acceptsDefinition(installed) ? installed.id() : null;
            workerId = null;
            setChanged();
        }
        return definitionId != null;
    }

    @Override
    public final boolean canOperate() {
        return level != null
                && SoulStationStructure.isComplete(level, worldPosition, stationFacing(), stationPartBlock());
    }

    /**
     * 补齐缺失的小工作站结构部件。
     */
    public final boolean tryCompleteStructure() {
        // On the client, or when the structure is already complete, nothing is placed and the
        // current completeness is returned.
        if (level == null || level.isClientSide() || canOperate()) {
            return canOperate();
        }
        // placeParts requires every surrounding cell to be replaceable. The controller's current
        // block state is passed as the visual state for the parts.
        if (!SoulStationStructure.placeParts(level, worldPosition, stationFacing(), stationPartBlock(), getBlockState())) {
            return false;
        }
        syncStation();
        return true;
    }

    /**
     * 尝试将附近旧看板的密封及强化迁入本站的两个槽位。
     *
     * <p>旧看板只能在同一所有权下迁移，且每个工作站只检查一次。</p>
     */
    public final void tryMigrateLegacyWorkpost() {
        // Skipped on the client, on an incomplete structure, when either slot is filled, when
        // unowned, or once already checked. The owner check also guarantees a non-null ownerId for
        // findLegacyWorkpost.
        if (!(level instanceof ServerLevel serverLevel) || !canOperate() || legacyMigrationChecked
                || !getItem(sealSlot()).isEmpty() || !getItem(upgradeSlot()).isEmpty() || ownerId == null) {
            return;
        }

        // Returns without setting the checked flag. An area with unloaded chunks is therefore
        // searched again on a later call instead of being recorded as having no workpost.
        if (!legacySearchAreaLoaded(serverLevel)) {
            return;
        }

        SoulWorkpostBlockEntity legacy = findLegacyWorkpost(serverLevel);
        // From here the check counts as done, even when nothing is found or the found workpost's
        // companion is rejected.
        legacyMigrationChecked = true;
        setChanged();
        if (legacy == null) {
            return;
        }

        CompanionDefinition legacyDefinition = legacy.installedDefinition();
        if (!acceptsDefinition(legacyDefinition)) {
            return;
        }

        // The upgrade is copied before the workpost is prepared for removal, and it is taken from
        // its slot 1 only when present. The seal comes from slot 0.
        ItemStack upgrade = legacy.getItem(1).copy();
        legacy.prepareForRemoval();
        if (!upgrade.isEmpty()) {
            legacy.removeItemNoUpdate(1);
        }
        ItemStack seal = legacy.removeItemNoUpdate(0);
        if (seal.isEmpty()) {
            return;
        }

        // The seal goes in before the upgrade because canPlaceItem accepts an upgrade only once a
        // seal is installed.
        setItem(sealSlot(), seal);
        if (!upgrade.isEmpty()) {
            setItem(upgradeSlot(), upgrade);
        }
        legacyLinkedWorkpost = null;
        syncStation();
        startWorkerNow();
    }

    public final void markLegacyMigrationChecked() {
        legacyMigrationChecked = true;
        setChanged();
    }

    private boolean legacySearchAreaLoaded(ServerLevel serverLevel) {
        BlockPos min = worldPosition.offset(-12, -3, -12);
        BlockPos max = worldPosition.offset(12, 3, 12);
        // Shifting right by 4 turns block coordinates into chunk coordinates, rounding negatives
        // down. Example: at x = 5 the box spans x -7..17, which covers chunk columns -1..1.
        int minChunkX = min.getX() >> 4;
        int maxChunkX = max.getX() >> 4;
        int minChunkZ = min.getZ() >> 4;
        int maxChunkZ = max.getZ() >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (!serverLevel.hasChunk(chunkX, chunkZ)) {
                    return false;
                }
            }
        }
        return true;
    }

    private SoulWorkpostBlockEntity findLegacyWorkpost(ServerLevel serverLevel) {
        // The stored link is used only if it still holds a workpost with the same owner and an
        // acceptable companion. Otherwise the whole box is scanned.
        if (legacyLinkedWorkpost != null
                && serverLevel.hasChunkAt(legacyLinkedWorkpost)
                && serverLevel.getBlockEntity(legacyLinkedWorkpost) instanceof SoulWorkpostBlockEntity linked
                && ownerId.equals(linked.ownerId())
                && acceptsDefinition(linked.installedDefinition())) {
            return linked;
        }

        SoulWorkpostBlockEntity closest = null;
        double closestDistance = Double.MAX_VALUE;
        long closestPosition = Long.MAX_VALUE;
        // Scans a 25×7×25 box of 4,375 positions centred on the controller, matching the area
        // checked by legacySearchAreaLoaded.
        for (BlockPos candidate : BlockPos.betweenClosed(
                worldPosition.offset(-12, -3, -12),
                worldPosition.offset(12, 3, 12))) {
            if (!serverLevel.hasChunkAt(candidate)
                    || !(serverLevel.getBlockEntity(candidate) instanceof SoulWorkpostBlockEntity found)
                    || !ownerId.equals(found.ownerId())
                    || !acceptsDefinition(found.installedDefinition())) {
                continue;
            }
            double distance = candidate.distSqr(worldPosition);
            long position = candidate.asLong();
            // The nearest match by squared distance wins. Equal distances fall back to the smaller
            // packed position, so the choice does not depend on scan order.
            if (distance < closestDistance || distance == closestDistance && position < closestPosition) {
                closest = found;
                closestDistance = distance;
                closestPosition = position;
            }
        }
        return closest;
    }

    public final boolean isDismantling() {
        return dismantling;
    }

    public final void prepareForRemoval() {
        // Releases the worker and clears the binding before the station goes away. The flag stays
        // set for the rest of this entity's life.
        dismantling = true;
        SoulWorkpostService.release(this);
        workerId = null;
    }

    public final ContainerData menuData() {
        return new ContainerData() {
            @Override
            public int get(int index) {
                // Values are computed only on the server. On a client-side entity every index
                // reads 0.
                if (!(level instanceof ServerLevel serverLevel)) {
                    return 0;
                }
                return switch (index) {
                    case 0 -> stationKind;
                    // Status is 0 while no definition is set, without asking the service.
                    case 1 -> definitionId == null
                            ? 0
                            : SoulWorkpostService.statusIndex(serverLevel, worldPosition);
                    case 2 -> stationKind == KIND_QUARRY
                            ? SoulWorkpostService.quarryProgressPercent(serverLevel, worldPosition)
                            : SoulWorkpostService.farmProgressPercent(serverLevel, worldPosition);
                    case 3 -> selectedModeIndex();
                    // Indices 4..7 map to countAt(0..3).
                    case 4, 5, 6, 7 -> countAt(index - 4);
                    case 8 -> unlockedModeBits();
                    case 9 -> upgradeTier();
                    case 10 -> canOperate() ? 1 : 0;
                    case 11 -> activeModeIndex();
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return DATA_COUNT;
            }
        };
    }

    @Override
    public final int getContainerSize() {
        return outputSlotCount + 2;
    }

    @Override
    public final boolean canPlaceItem(int slot, ItemStack stack) {
        // Output slots accept nothing here. Items reach them only through setOutputItem.
        if (slot == sealSlot()) {
            return acceptsDefinition(CompanionRegistry.findBySeal(stack));
        }
        if (slot == upgradeSlot()) {
            return installedDefinition() != null && CompanionUpgradeItem.tier(stack) > 0;
        }
        return false;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // A non-empty stack that canPlaceItem rejects is dropped without effect. This covers every
        // non-empty stack aimed at an output slot.
        if (!stack.isEmpty() && !canPlaceItem(slot, stack)) {
            return;
        }

        // Through this method, output slots can only be cleared.
        if (slot < outputSlotCount) {
            if (stack.isEmpty()) {
                super.setItem(slot, ItemStack.EMPTY);
            }
            return;
        }

        if (slot == upgradeSlot()) {
            // setItem stores at most one item in the upgrade slot.
            super.setItem(slot, stack.copyWithCount(Math.min(1, stack.getCount())));
            syncStation();
            return;
        }

        CompanionDefinition next = CompanionRegistry.findBySeal(stack);
        ResourceLocation nextId = next == null ? null : next.id();
        // The worker is released only when the seal's companion changes. Reinserting a seal with
        // the same definition keeps workerId.
        if (!Objects.equals(definitionId, nextId)) {
            SoulWorkpostService.release(this);
            workerId = null;
        }
        // An empty stack clears the slot, and nextId is then null, so definitionId is cleared with
        // it.
        super.setItem(slot, stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1));
        definitionId = nextId;
        syncStation();
        startWorkerNow();
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // The seal cannot be taken out while an upgrade is installed, so the upgrade must come out
        // first.
        if (slot == sealSlot() && !getItem(upgradeSlot()).isEmpty()) {
            return ItemStack.EMPTY;
        }
        if (slot == sealSlot()) {
            // The release happens before super.removeItem, while definitionId and workerId still
            // describe the running worker.
            SoulWorkpostService.release(this);
        }
        ItemStack result = super.removeItem(slot, amount);
        if (slot == sealSlot()) {
            definitionId = null;
            workerId = null;
        }
        syncStation();
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Unlike removeItem, this path skips the upgrade lock and does not call syncStation.
        if (slot == sealSlot()) {
            SoulWorkpostService.release(this);
        }
        ItemStack result = super.removeItemNoUpdate(slot);
        if (slot == sealSlot()) {
            definitionId = null;
            workerId = null;
        }
        return result;
    }

    @Override
    public void clearContent() {
        // Releases the worker first, then empties every slot and clears both ids.
        SoulWorkpostService.release(this);
        super.clearContent();
        definitionId = null;
        workerId = null;
    }

    @Override
    public final int[] getSlotsForFace(Direction side) {
        // Every face exposes the same output slots. Since canPlaceItemThroughFace is always false,
        // automation can only extract.
        return outputSlots;
    }

    @Override
    public final boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction direction) {
        return false;
    }

    @Override
    public final boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction direction) {
        return slot >= 0 && slot < outputSlotCount;
    }

    @Override
    protected final NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected final void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    protected final AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return new SoulWorkerStationMenu(containerId, inventory, this, menuData());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        ownerId = tag.hasUUID(OWNER_KEY) ? tag.getUUID(OWNER_KEY) : null;
        // A fresh list is built before loading, so slots absent from the tag end up empty instead
        // of keeping earlier stacks.
        items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        CompanionDefinition installed = installedDefinition();
        ResourceLocation savedDefinition = tag.contains(DEFINITION_KEY)
                ? ResourceLocation.tryParse(tag.getString(DEFINITION_KEY)) : null;
        // The installed seal's id takes precedence. The saved id is used only when the seal slot
        // resolves to no definition.
        definitionId = installed == null ? savedDefinition : installed.id();
        workerId = tag.hasUUID(WORKER_KEY) ? tag.getUUID(WORKER_KEY) : null;
        legacyLinkedWorkpost = tag.contains(LEGACY_WORKPOST_KEY)
                ? BlockPos.of(tag.getLong(LEGACY_WORKPOST_KEY)) : null;
        // A missing key reads as false, so such a station is searched again.
        legacyMigrationChecked = tag.getBoolean(LEGACY_MIGRATION_CHECKED_KEY);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Null fields are omitted and load back as null. The migration flag is always written.
        if (ownerId != null) {
            tag.putUUID(OWNER_KEY, ownerId);
        }
        if (definitionId != null) {
            tag.putString(DEFINITION_KEY, definitionId.toString());
        }
        if (workerId != null) {
            tag.putUUID(WORKER_KEY, workerId);
        }
        if (legacyLinkedWorkpost != null) {
            tag.putLong(LEGACY_WORKPOST_KEY, legacyLinkedWorkpost.asLong());
        }
        tag.putBoolean(LEGACY_MIGRATION_CHECKED_KEY, legacyMigrationChecked);
        ContainerHelper.saveAllItems(tag, items, registries);
    }

    protected final ItemStack outputItem(int slot) {
        return items.get(slot);
    }

    /**
     * Writes straight into the list, bypassing setItem's refusal of output stacks, then syncs.
     */
    protected final void setOutputItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        syncStation();
    }

    protected final void syncStation() {
        // The entity is marked dirty on both sides. The remaining steps run only on the server.
        setChanged();
        if (level == null || level.isClientSide()) {
            return;
        }
        syncVisualState();
        // getBlockState is read after syncVisualState, so the parts follow whatever controller
        // state the subclass has just set.
        SoulStationStructure.syncPartVisuals(level, worldPosition, stationFacing(), stationPartBlock(), getBlockState());
        BlockState state = getBlockState();
        // Old and new states are the same. The call only pushes this block entity's data to
        // clients.
        level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
    }

    protected abstract Direction stationFacing();

    protected abstract SoulStationPartBlock stationPartBlock();

    protected abstract String foreignMessageKey();

    protected abstract int selectedModeIndex();

    protected abstract int activeModeIndex();

    protected abstract int countAt(int index);

    protected abstract int unlockedModeBits();

    protected abstract void syncVisualState();

    public abstract boolean selectMode(ServerPlayer player, int mode);

    private boolean acceptsDefinition(CompanionDefinition definition) {
        // Handles null. Only definitions of this station's work kind that are not field-deployable
        // are accepted.
        return definition != null
                && definition.workKind() == expectedWorkKind
                && !definition.fieldDeployable();
    }

    private void startWorkerNow() {
        // Runs one service tick immediately, but only on the server and only when both an owner
        // and a definition are set.
        if (!(level instanceof ServerLevel serverLevel) || ownerId == null || definitionId == null) {
            return;
        }
        SoulWorkpostService.tick(serverLevel, getBlockPos(), getBlockState(), this);
    }
}
