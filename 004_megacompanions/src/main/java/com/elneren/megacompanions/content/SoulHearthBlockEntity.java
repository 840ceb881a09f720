/*
 * Stores a soul hearth's two companion seals, combat and utility, and one upgrade item for each,
 * in a four-slot container that holds one item per slot. The first player to install a seal
 * becomes the owner, and only the owner may control the hearth, or anyone while it is unowned.
 * Changes to a seal slot through setItem, removeItem or removeItemNoUpdate compare the seal before
 * and after and recall the owner's companion for a seal that was removed or replaced. menuData
 * exposes eight read-only integers, four per socket, computed live from CompanionService. No slot
 * is exposed to automation, and the owner and items are saved in NBT.
 */
package com.elneren.megacompanions.content;

import com.elneren.megacompanions.api.CompanionDefinition;
import com.elneren.megacompanions.api.CompanionRegistry;
import com.elneren.megacompanions.api.CompanionSlot;
import com.elneren.megacompanions.runtime.CompanionService;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.level.block.state.BlockState;

public final class SoulHearthBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer {
    /**
     * Slots 0 and 1 hold seals and slots 2 and 3 hold their upgrades; upgradeSlotFor and
     * sealSlotForUpgrade map between the pairs.
     */
    public static final int COMBAT_SLOT = 0;
    public static final int UTILITY_SLOT = 1;
    public static final int COMBAT_UPGRADE_SLOT = 2;
    public static final int UTILITY_UPGRADE_SLOT = 3;
    public static final int SEAL_SLOT_COUNT = 2;
    /**
     * Two seal slots plus one upgrade slot per seal gives 4.
     */
    public static final int SLOT_COUNT = SEAL_SLOT_COUNT + SEAL_SLOT_COUNT;
    /**
     * Four menu values per seal socket, so 8 in total.
     */
    public static final int DATA_COUNT = SEAL_SLOT_COUNT * 4;
    private static final int[] NO_AUTOMATION_SLOTS = new int[0];
    private static final String OWNER_KEY = "Owner";

    private NonNullList<ItemStack> items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
    /**
     * Null means unowned: canControl then admits anyone, and recalls are skipped because they need
     * an owner.
     */
    private UUID ownerId;

    public SoulHearthBlockEntity(BlockPos pos, BlockState state) {
        super(MegaCompanionsContent.SOUL_HEARTH_BLOCK_ENTITY.get(), pos, state);
    }

    public UUID ownerId() {
        return ownerId;
    }

    public boolean isOwnedBy(UUID playerId) {
        // Unlike canControl, this is false for an unowned hearth.
        return ownerId != null && ownerId.equals(playerId);
    }

    public boolean canControl(Player player) {
        return ownerId == null || ownerId.equals(player.getUUID());
    }

    public void claim(Player player) {
        // Only the first claim sticks, and never on the client; a level that is still null does
        // not count as client.
        if (ownerId == null && !levelIsClient()) {
            ownerId = player.getUUID();
            setChanged();
        }
    }

    public CompanionDefinition definitionAt(int slot) {
        // Only seal slots 0 and 1 are looked up; any other index gives null.
        return slot < 0 || slot >= SEAL_SLOT_COUNT
            ? null
            : CompanionRegistry.findBySeal(items.get(slot));
    }

    public int upgradeTierAt(int sealSlot) {
        // Reads the tier of the upgrade paired with a seal slot, e.g. sealSlot 1 reads slot 3;
        // other indexes give tier 0.
        return sealSlot < 0 || sealSlot >= SEAL_SLOT_COUNT
            ? 0
            : CompanionUpgradeItem.tier(items.get(upgradeSlotFor(sealSlot)));
    }

    public boolean hasUpgradeAt(int sealSlot) {
        return upgradeTierAt(sealSlot) > 0;
    }

    public boolean quickInsert(ServerPlayer player, ItemStack heldStack, CompanionDefinition definition) {
        // Returns true when the use was handled, either installed or refused with a message, and
        // false when the caller should open the menu instead. A foreign player gets a message and
        // true; an owner's non-deployable seal gives false.
        if (!definition.fieldDeployable() || !canControl(player)) {
            if (!canControl(player)) {
                player.displayClientMessage(Component.translatable("message.megacompanions.soul_hearth.foreign"), true);
                return true;
            }
            return false;
        }
        int slot = slotFor(definition.slot());
        CompanionDefinition current = definitionAt(slot);
        // Installing the same definition again, compared by id, changes nothing and lets the
        // caller open the menu.
        if (current != null && current.id().equals(definition.id())) {
            return false;
        }
        // A replaced seal's companion must not be active, so the player is told to recall it
        // first.
        if (current != null && CompanionService.isDefinitionActive(player, current)) {
            player.displayClientMessage(Component.translatable("message.megacompanions.soul_hearth.recall_before_replace"), true);
            return true;
        }
        // A seal with an upgrade beside it cannot be swapped until the upgrade is taken out.
        if (hasUpgradeAt(slot)) {
            player.displayClientMessage(Component.translatable("message.megacompanions.controller.remove_upgrade_first"), true);
            return true;
        }
        // Claiming before setItem means ownerId is already set when recallIfReplaced checks it.
        claim(player);
        // The old seal is copied before setItem overwrites the slot; setItem accepts the new seal
        // because canPlaceItem matches its slot.
        ItemStack previous = getItem(slot).copy();
        setItem(slot, heldStack.copyWithCount(1));
        heldStack.shrink(1);
        // The old seal goes back to the player's inventory, or is dropped at the player when the
        // inventory is full.
        if (!previous.isEmpty() && !player.getInventory().add(previous)) {
            player.drop(previous, false);
        }
        player.displayClientMessage(Component.translatable(
            "message.megacompanions.soul_hearth.seal_installed",
            Component.translatable(definition.nameKey())
        ), false);
        return true;
    }

    public void releaseInstalledSeals() {
        // Without a server level and an owner, nothing is recalled.
        if (!(level instanceof ServerLevel serverLevel) || ownerId == null) {
            return;
        }
        for (int slot = 0; slot < SEAL_SLOT_COUNT; slot++) {
            CompanionDefinition definition = definitionAt(slot);
            if (definition != null) {
                CompanionService.recallBoundSeal(serverLevel, ownerId, definition);
            }
        }
    }

    public ContainerData menuData(Player viewer) {
        return new ContainerData() {
            @Override
            public int get(int index) {
                // A viewer that is not a ServerPlayer gets 0 for every value.
                if (!(viewer instanceof ServerPlayer player)) {
                    return 0;
                }
                // Four data fields per seal socket.
                int socket = index < 4 ? COMBAT_SLOT : UTILITY_SLOT;
                // Indexes 0..3 describe the combat socket and 4..7 the utility socket; e.g. index
                // 6 is field 2 of the utility socket, its occupied inventory slots.
                int field = index % 4;
                CompanionDefinition definition = definitionAt(socket);
                if (definition == null) {
                    return 0;
                }
                return switch (field) {
                    case 0 -> CompanionService.isDefinitionActive(player, definition) ? 1 : 0;
                    // Recovery seconds are capped at Integer.MAX_VALUE so the cast to int cannot
                    // wrap.
                    case 1 -> (int) Math.min(Integer.MAX_VALUE, CompanionService.recoverySeconds(player, definition));
                    case 2 -> CompanionService.inventoryOccupiedSlots(player, definition);
                    // The total depends on the tier of the upgrade beside this socket.
                    case 3 -> CompanionService.inventoryTotalSlots(definition, upgradeTierAt(socket));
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
    public int getContainerSize() {
        return SLOT_COUNT;
    }

    @Override
    public int getMaxStackSize() {
        // At most one item per slot, so each socket holds a single seal or upgrade.
        return 1;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // An upgrade needs a positive tier and a seal already in its paired slot.
        if (slot == COMBAT_UPGRADE_SLOT || slot == UTILITY_UPGRADE_SLOT) {
            return CompanionUpgradeItem.tier(stack) > 0 && definitionAt(sealSlotForUpgrade(slot)) != null;
        }
        CompanionDefinition definition = CompanionRegistry.findBySeal(stack);
        // A seal must be field-deployable and go into its own category's slot, e.g. a combat seal
        // only into slot 0.
        return definition != null && definition.fieldDeployable() && slot == slotFor(definition.slot());
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Empty stacks always pass; a non-empty stack that fails canPlaceItem leaves the slot
        // unchanged.
        if (stack.isEmpty() || canPlaceItem(slot, stack)) {
            // The old definition is read before super.setItem so a removed or replaced seal can be
            // recalled.
            CompanionDefinition previous = definitionAt(slot);
            super.setItem(slot, stack);
            if (slot < SEAL_SLOT_COUNT) {
                recallIfReplaced(previous, definitionAt(slot));
            }
        }
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // Same before-and-after check as setItem, so taking a seal out also recalls its companion.
        CompanionDefinition previous = definitionAt(slot);
        ItemStack result = super.removeItem(slot, amount);
        if (slot < SEAL_SLOT_COUNT) {
            recallIfReplaced(previous, definitionAt(slot));
        }
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        CompanionDefinition previous = definitionAt(slot);
        ItemStack result = super.removeItemNoUpdate(slot);
        if (slot < SEAL_SLOT_COUNT) {
            recallIfReplaced(previous, definitionAt(slot));
        }
        return result;
    }

    @Override
    public void clearContent() {
        // Seals are released while they are still present; after clearing, no definitions remain
        // to look up.
        releaseInstalledSeals();
        super.clearContent();
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.megacompanions.soul_hearth");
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
        // The menu's data is computed for the player who opens it.
        return new SoulHearthMenu(containerId, inventory, this, menuData(inventory.player));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing owner tag leaves the hearth unowned.
        ownerId = tag.hasUUID(OWNER_KEY) ? tag.getUUID(OWNER_KEY) : null;
        // A fresh list is filled so slots absent from the tag end up empty instead of keeping old
        // stacks.
        items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (ownerId != null) {
            tag.putUUID(OWNER_KEY, ownerId);
        }
        ContainerHelper.saveAllItems(tag, items, registries);
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // No face exposes any slot, so hoppers and similar automation can neither insert nor
        // extract.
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

    private void recallIfReplaced(CompanionDefinition previous, CompanionDefinition current) {
        // Nothing is recalled when no seal was there, or when the same definition, compared by id,
        // is still installed.
        if (previous == null || (current != null && previous.id().equals(current.id()))) {
            return;
        }
        // Recalls need a server level and an owner; an unowned hearth skips them.
        if (level instanceof ServerLevel serverLevel && ownerId != null) {
            CompanionService.recallBoundSeal(serverLevel, ownerId, previous);
        }
    }

    private boolean levelIsClient() {
        return level != null && level.isClientSide();
    }

    private static int slotFor(CompanionSlot slot) {
        // Any category other than COMBAT maps to the utility slot.
        return slot == CompanionSlot.COMBAT ? COMBAT_SLOT : UTILITY_SLOT;
    }

    public static int upgradeSlotFor(int sealSlot) {
        return sealSlot == COMBAT_SLOT ? COMBAT_UPGRADE_SLOT : UTILITY_UPGRADE_SLOT;
    }

    private static int sealSlotForUpgrade(int upgradeSlot) {
        return upgradeSlot == COMBAT_UPGRADE_SLOT ? COMBAT_SLOT : UTILITY_SLOT;
    }
}
