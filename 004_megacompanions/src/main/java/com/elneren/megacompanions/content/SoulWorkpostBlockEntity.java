/*
 * Block entity for a two-slot workpost that holds a companion seal and an upgrade item and ties
 * them to an owner, a definition id and a bound worker entity. Changing or removing the seal
 * releases the current assignment through SoulWorkpostService and resets definitionId and
 * workerId, while upgrade-slot changes leave them alone. startWorkerNow runs a service tick right
 * away once an owner and a definition are both set. Saved data keeps the owner, definition and
 * worker next to the items; on load, a saved definition with no matching seal marks a legacy
 * assignment, which validatePhysicalSeal later releases. Face automation sees no slots, and the
 * menu gets one value, the service status index.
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
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class SoulWorkpostBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer, SoulWorkerController {
    public static final int SEAL_SLOT = 0;
    public static final int UPGRADE_SLOT = 1;
    public static final int SLOT_COUNT = 2;
    /**
     * The single synced value is the service status index from menuData.
     */
    public static final int DATA_COUNT = 1;

    /**
     * Returned for every face, so automation through faces sees no slots at all.
     */
    private static final int[] NO_AUTOMATION_SLOTS = new int[0];
    private static final String OWNER_KEY = "Owner";
    private static final String DEFINITION_KEY = "Definition";
    private static final String WORKER_KEY = "Worker";

    private NonNullList<ItemStack> items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
    private UUID ownerId;
    private ResourceLocation definitionId;
    private UUID workerId;
    /**
     * Set on load when a saved definition has no matching seal; any seal change or
     * validatePhysicalSeal clears it.
     */
    private boolean legacyAssignmentWithoutSeal;

    public SoulWorkpostBlockEntity(BlockPos pos, BlockState state) {
        super(MegaCompanionsContent.SOUL_WORKPOST_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    public UUID ownerId() {
        return ownerId;
    }

    @Override
    public ResourceLocation definitionId() {
        return definitionId;
    }

    @Override
    public UUID workerId() {
        return workerId;
    }

    public boolean isOwnedBy(UUID playerId) {
        return ownerId != null && ownerId.equals(playerId);
    }

    /**
     * Unlike isOwnedBy, this lets anyone control an unowned workpost until it is claimed.
     */
    public boolean canControl(Player player) {
        return ownerId == null || ownerId.equals(player.getUUID());
    }

    public void claim(Player player) {
        // Claims at most once and only on the server; later calls by other players leave the owner
        // unchanged.
        if (ownerId == null && level != null && !level.isClientSide()) {
            ownerId = player.getUUID();
            setChanged();
        }
    }

    public CompanionDefinition installedDefinition() {
        return CompanionRegistry.findBySeal(items.get(SEAL_SLOT));
    }

    @Override
    public int upgradeTier() {
        return CompanionUpgradeItem.tier(items.get(UPGRADE_SLOT));
    }

    public boolean hasUpgrade() {
        return upgradeTier() > 0;
    }

    public boolean canInstall(ServerPlayer player, ItemStack stack) {
        CompanionDefinition definition = CompanionRegistry.findBySeal(stack);
        // Only base workers are accepted, meaning a work kind other than NONE and not
        // field-deployable; any other seal is refused, even for the owner.
        return canControl(player) && isBaseWorker(definition);
    }

    public boolean quickInsert(ServerPlayer player, ItemStack heldStack, CompanionDefinition definition) {
        // Here true means the click was used up by showing a message, not that a seal was
        // installed.
        if (!canControl(player)) {
            player.displayClientMessage(Component.translatable("message.megacompanions.workpost.foreign"), true);
            return true;
        }
        if (!isBaseWorker(definition)) {
            return false;
        }
        CompanionDefinition current = installedDefinition();
        // If the same seal is already installed, nothing is swapped and the result is false.
        if (current != null && current.id().equals(definition.id())) {
            return false;
        }
        // Swapping the seal is blocked while an upgrade is installed, matching the menu's rule for
        // the seal slot.
        if (hasUpgrade()) {
            player.displayClientMessage(Component.translatable(
                    "message.megacompanions.controller.remove_upgrade_first"), true);
            return true;
        }
        // Claiming first gives an unowned workpost its owner before setItem tries to start the
        // worker.
        claim(player);
        // The copy is taken before setItem replaces the stored stack; the old seal then goes to
        // the player, or is dropped at the player if the inventory is full.
        ItemStack previous = getItem(SEAL_SLOT).copy();
        setItem(SEAL_SLOT, heldStack.copyWithCount(1));
        heldStack.shrink(1);
        if (!previous.isEmpty() && !player.getInventory().add(previous)) {
            player.drop(previous, false);
        }
        player.displayClientMessage(Component.translatable(
                "message.megacompanions.workpost.seal_installed", Component.translatable(definition.nameKey())), false);
        startWorkerNow();
        return true;
    }

    public boolean takeSealToPlayer(ServerPlayer player) {
        if (!canControl(player) || getItem(SEAL_SLOT).isEmpty()) {
            return false;
        }
        if (hasUpgrade()) {
            player.displayClientMessage(Component.translatable(
                    "message.megacompanions.controller.remove_upgrade_first"), true);
            return false;
        }
        // removeItem releases the assignment and clears definitionId and workerId.
        ItemStack seal = removeItem(SEAL_SLOT, 1);
        if (seal.isEmpty()) {
            return false;
        }
        // If the player cannot hold the seal, it is put back and the worker restarted, so the
        // workpost keeps running and the player receives nothing.
        if (!player.getInventory().add(seal)) {
            setItem(SEAL_SLOT, seal);
            startWorkerNow();
            player.displayClientMessage(Component.translatable("message.megacompanions.workpost.inventory_full"), true);
            return false;
        }
        return true;
    }

    @Override
    public void bindWorker(UUID entityId) {
        // Rebinding the same worker does not mark the block changed.
        if (!entityId.equals(workerId)) {
            workerId = entityId;
            setChanged();
        }
    }

    @Override
    public void clearWorker(UUID entityId) {
        // Only the currently bound worker can clear itself; other or null ids are ignored.
        if (entityId != null && entityId.equals(workerId)) {
            workerId = null;
            setChanged();
        }
    }

    @Override
    public boolean validatePhysicalSeal() {
        // Returns false once, after releasing and wiping a legacy assignment; every later call
        // returns true.
        if (!legacyAssignmentWithoutSeal) {
            return true;
        }
        SoulWorkpostService.release(this);
        definitionId = null;
        workerId = null;
        legacyAssignmentWithoutSeal = false;
        setChanged();
        return false;
    }

    @Override
    public boolean canOperate() {
        return true;
    }

    public void prepareForRemoval() {
        SoulWorkpostService.release(this);
        workerId = null;
    }

    public ContainerData menuData() {
        return new ContainerData() {
            @Override
            public int get(int index) {
                // Reads 0 for any other index, on the client, or when no definition is assigned.
                if (index != 0 || !(level instanceof ServerLevel serverLevel) || definitionId == null) {
                    return 0;
                }
                return SoulWorkpostService.statusIndex(serverLevel, getBlockPos());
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
    public int getContainerSize() {
        return SLOT_COUNT;
    }

    @Override
    public int getMaxStackSize() {
        // Both slots hold at most one item.
        return 1;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // An upgrade needs an installed seal; any slot index other than 0 or 1 is refused.
        if (slot == UPGRADE_SLOT) {
            return installedDefinition() != null && CompanionUpgradeItem.tier(stack) > 0;
        }
        return slot == SEAL_SLOT && isBaseWorker(CompanionRegistry.findBySeal(stack));
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // A stack that is not allowed is ignored without notice; an empty stack always passes,
        // which is how a slot gets cleared.
        if (!stack.isEmpty() && !canPlaceItem(slot, stack)) {
            return;
        }
        // Upgrade changes neither touch the assignment nor restart the worker.
        if (slot == UPGRADE_SLOT) {
            super.setItem(slot, stack);
            return;
        }
        CompanionDefinition next = CompanionRegistry.findBySeal(stack);
        ResourceLocation nextId = next == null ? null : next.id();
        // Only a change of definition, such as another seal or an empty slot, releases the current
        // worker; putting back the same seal keeps it.
        if (!Objects.equals(definitionId, nextId)) {
            SoulWorkpostService.release(this);
            workerId = null;
        }
        super.setItem(slot, stack);
        definitionId = nextId;
        legacyAssignmentWithoutSeal = false;
        startWorkerNow();
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        if (slot == UPGRADE_SLOT) {
            return super.removeItem(slot, amount);
        }
        SoulWorkpostService.release(this);
        ItemStack result = super.removeItem(slot, amount);
        // Recomputed from whatever is left in the seal slot, which with stacks of one is normally
        // nothing, giving null.
        definitionId = installedDefinition() == null ? null : installedDefinition().id();
        workerId = null;
        legacyAssignmentWithoutSeal = false;
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        if (slot == UPGRADE_SLOT) {
            return super.removeItemNoUpdate(slot);
        }
        SoulWorkpostService.release(this);
        ItemStack result = super.removeItemNoUpdate(slot);
        definitionId = null;
        workerId = null;
        legacyAssignmentWithoutSeal = false;
        return result;
    }

    @Override
    public void clearContent() {
        SoulWorkpostService.release(this);
        super.clearContent();
        definitionId = null;
        workerId = null;
        legacyAssignmentWithoutSeal = false;
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.megacompanions.soul_workpost");
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return new SoulWorkpostMenu(containerId, inventory, this, menuData());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Every field is rebuilt from the tag, so a missing key resets it to null.
        ownerId = tag.hasUUID(OWNER_KEY) ? tag.getUUID(OWNER_KEY) : null;
        // A fresh list makes slots that are absent from the tag come out empty instead of keeping
        // old stacks.
        items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        CompanionDefinition installed = installedDefinition();
        ResourceLocation legacyDefinition = tag.contains(DEFINITION_KEY)
                ? ResourceLocation.tryParse(tag.getString(DEFINITION_KEY)) : null;
        // The installed seal takes priority over the saved id; a tag that names a definition while
        // the seal slot is empty keeps that id and sets the legacy flag.
        definitionId = installed == null ? legacyDefinition : installed.id();
        legacyAssignmentWithoutSeal = installed == null && legacyDefinition != null;
        workerId = tag.hasUUID(WORKER_KEY) ? tag.getUUID(WORKER_KEY) : null;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (ownerId != null) {
            tag.putUUID(OWNER_KEY, ownerId);
        }
        if (definitionId != null) {
            // Saving definitionId lets a legacy assignment survive reloads until
            // validatePhysicalSeal deals with it.
            tag.putString(DEFINITION_KEY, definitionId.toString());
        }
        if (workerId != null) {
            tag.putUUID(WORKER_KEY, workerId);
        }
        ContainerHelper.saveAllItems(tag, items, registries);
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        return NO_AUTOMATION_SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction direction) {
        return false;
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction direction) {
        return false;
    }

    private void startWorkerNow() {
        // Nothing starts without a server level, an owner and a definition; a later call has to
        // try again.
        if (level instanceof ServerLevel serverLevel && ownerId != null && definitionId != null) {
            SoulWorkpostService.tick(serverLevel, getBlockPos(), getBlockState(), this);
        }
    }

    private static boolean isBaseWorker(CompanionDefinition definition) {
        // Treats a null definition, as returned for an unrecognised seal, as not a base worker.
        return definition != null && definition.workKind() != CompanionWorkKind.NONE && !definition.fieldDeployable();
    }
}
