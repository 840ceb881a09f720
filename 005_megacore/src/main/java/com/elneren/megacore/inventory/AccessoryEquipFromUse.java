/*
 * Intercepts right-click item use and, when the held stack belongs in a Curios accessory slot,
 * equips one item from it instead of running the item's normal use. The handler decides whether
 * the stack is an accessory and cancels the use. It then finds a free target slot with find and
 * reports success on both sides. Only on the server does it move a single item with transferOne,
 * notify the curio and mark the inventory changed.
 */
package com.elneren.megacore.inventory;

import java.util.Map;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/// Equips accessories from ordinary item use.
public final class AccessoryEquipFromUse {
    private AccessoryEquipFromUse() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, false, AccessoryEquipFromUse::use);
    }

    /**
     * Slot ids "active_trophy" and "hands" are excluded both when deciding whether a stack is an
     * accessory and when searching for a target slot.
     */
    static boolean accessorySlot(String id) {
        return !id.equals("active_trophy") && !id.equals("hands");
    }

    private static void use(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        ItemStack stack = event.getItemStack();
        // A stack that passes CloakEquipment.accepts counts as an accessory even if Curios lists
        // no accessory slot for it.
        boolean accessory = CloakEquipment.accepts(stack)
                || CuriosApi.getItemStackSlots(stack, player).keySet().stream().anyMatch(AccessoryEquipFromUse::accessorySlot);
        if (!accessory) {
            return;
        }
        if (player.isSpectator()) {
            return;
        }
        // Cancellation happens before the inventory lookup, so an accessory's normal use is
        // suppressed with FAIL even when no slot is free.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        ICuriosItemHandler inventory = CuriosApi.getCuriosInventory(player).orElse(null);
        if (inventory == null) {
            return;
        }
        Target target = find(player, stack, inventory.getCurios());
        if (target == null) {
            return;
        }
        // The client gets SUCCESS without changing anything; the item is moved only on the server.
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        if (event.getLevel().isClientSide) {
            return;
        }
        // When the insert fails, onEquipFromUse and setChanged are both skipped.
        if (!transferOne(target.slots(), target.context().index(), stack)) {
            return;
        }
        ItemStack equipped = target.slots().getStackInSlot(target.context().index());
        CuriosApi.getCurio(equipped).ifPresent(curio -> curio.onEquipFromUse(target.context()));
        player.getInventory().setChanged();
    }

    /**
     * Walks slot types in map iteration order and slots in index order, and returns the first
     * index that is active, empty and accepts the stack. A slot with no active-state entry is
     * skipped, and a missing render entry counts as hidden. Returns null when no slot qualifies.
     */
    static Target find(Player player, ItemStack stack, Map<String, ICurioStacksHandler> inventory) {
        for (Map.Entry<String, ICurioStacksHandler> entry : inventory.entrySet()) {
            if (!accessorySlot(entry.getKey())) {
                continue;
            }
            ICurioStacksHandler handler = entry.getValue();
            IDynamicStackHandler slots = handler.getStacks();
            for (int i = 0; i < slots.getSlots(); i++) {
                if (i >= handler.getActiveStates().size() || !handler.getActiveStates().get(i) || !slots.getStackInSlot(i).isEmpty()
                        || !slots.isItemValid(i, stack)) {
                    continue;
                }
                boolean visible = i < handler.getRenders().size() && handler.getRenders().get(i);
                return new Target(slots, new SlotContext(entry.getKey(), player, i, false, visible));
            }
        }
        return null;
    }

    /**
     * Re-checks emptiness and validity, simulates inserting a one-item copy, then inserts it for
     * real. The held stack shrinks by one only when both inserts leave nothing over; for example,
     * a held stack of 3 ends at 2.
     */
    static boolean transferOne(IDynamicStackHandler slots, int index, ItemStack held) {
        if (held.isEmpty() || !slots.getStackInSlot(index).isEmpty() || !slots.isItemValid(index, held)) {
            return false;
        }
        ItemStack one = held.copyWithCount(1);
        if (!slots.insertItem(index, one, true).isEmpty() || !slots.insertItem(index, one, false).isEmpty()) {
            return false;
        }
        held.shrink(1);
        return true;
    }

    record Target(IDynamicStackHandler slots, SlotContext context) {}
}
