/*
 * Sorts a plain 3- or 6-row chest menu on the server. request runs sort, then either broadcasts
 * the changes or resends the full menu state. sort validates the menu and each chest slot, copies
 * the stacks, and merges and orders them with compact. It pads the result with empties and checks
 * every target slot before writing all slots at once.
 */
package com.elneren.megacore.inventory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/// Deterministically compacts the native chest menu's container slots and sorts
/// them by item id. Stacks of the same item keep their original relative order.
/// Exact item and components data is preserved.
public final class ContainerSorting {
    private ContainerSorting() {}

    public static boolean supports(AbstractContainerMenu menu) {
        // The exact class check excludes ChestMenu subclasses, and any other row count is refused.
        return menu.getClass() == ChestMenu.class
                && (((ChestMenu) menu).getRowCount() == 3 || ((ChestMenu) menu).getRowCount() == 6);
    }

    public static void request(ServerPlayer player, int containerId, int stateId) {
        AbstractContainerMenu menu = player.containerMenu;
        if (sort(menu, player, containerId, stateId)) {
            menu.broadcastChanges();
        } else {
            // A malformed or optimistic payload may already have changed the
            // client prediction; resynchronize from the unchanged server state.
            menu.sendAllDataToRemote();
        }
    }

    public static boolean sort(AbstractContainerMenu menu, Player player, int containerId, int stateId) {
        // Matching containerId and stateId ties the request to the menu state the client saw. A
        // stack held on the cursor, or a menu no longer valid for the player, also refuses the
        // sort.
        if (!supports(menu) || player.isSpectator()
                || menu.containerId != containerId || menu.getStateId() != stateId
                || !menu.getCarried().isEmpty() || !menu.stillValid(player)) {
            return false;
        }
        ChestMenu chest = (ChestMenu) menu;
        int size = chest.getRowCount() * 9;
        // Example: 6 rows give 54 chest slots plus 36 player slots, so the menu must have exactly
        // 90 slots.
        if (menu.slots.size() != size + Inventory.INVENTORY_SIZE || chest.getContainer().getContainerSize() != size) {
            return false;
        }

        List<ItemStack> before = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            Slot slot = menu.getSlot(i);
            // Each of the first size slots must map to the same index of the chest container and
            // allow pickup; otherwise nothing changes.
            if (slot.container != chest.getContainer() || slot.getContainerSlot() != i
                    || !slot.isActive() || !slot.mayPickup(player)) {
                return false;
            }
            before.add(slot.getItem().copy());
        }

        List<ItemStack> after = compact(before, chest.getContainer().getMaxStackSize());
        // Merging never yields more stacks than the input, but this check keeps the write loop
        // within size.
        if (after.size() > size) {
            return false;
        }
        while (after.size() < size) {
            after.add(ItemStack.EMPTY);
        }
        // All placement checks finish before any write, so a refusal leaves the chest untouched.
        for (int i = 0; i < size; i++) {
            Slot slot = menu.getSlot(i);
            ItemStack stack = after.get(i);
            if (!stack.isEmpty() && (!slot.mayPlace(stack) || stack.getCount() > slot.getMaxStackSize(stack))) {
                return false;
            }
        }
        for (int i = 0; i < size; i++) {
            menu.getSlot(i).set(after.get(i));
        }
        chest.getContainer().setChanged();
        return true;
    }

    /**
     * Merges each stack into earlier equal stacks (same item and components) up to the smaller of
     * the container limit and the item's max. It splits any rest into new stacks, then sorts by
     * registry id string. Example with limit 64: stacks of 40, 40 and 40 of one item become 64 and
     * 56.
     */
    static List<ItemStack> compact(List<ItemStack> input, int containerLimit) {
        ArrayList<ItemStack> result = new ArrayList<>();
        for (ItemStack source : input) {
            if (source.isEmpty()) {
                continue;
            }
            ItemStack remaining = source.copy();
            int limit = Math.min(containerLimit, remaining.getMaxStackSize());
            // A limit below 1 would make the split loop below never finish.
            if (limit < 1) {
                throw new IllegalArgumentException("Invalid container stack limit");
            }
            for (ItemStack existing : result) {
                if (ItemStack.isSameItemSameComponents(existing, remaining)) {
                    int moved = Math.min(remaining.getCount(), Math.max(0, limit - existing.getCount()));
                    existing.grow(moved);
                    remaining.shrink(moved);
                    if (remaining.isEmpty()) {
                        break;
                    }
                }
            }
            while (!remaining.isEmpty()) {
                result.add(remaining.split(Math.min(limit, remaining.getCount())));
            }
        }
        // List.sort is stable, so stacks with equal ids keep their earlier order. Keys compare as
        // strings, for example "minecraft:apple" before "minecraft:stone".
        result.sort(Comparator.comparing(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
        return result;
    }
}
