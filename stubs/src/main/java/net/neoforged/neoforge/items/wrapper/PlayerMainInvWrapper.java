// Stand-in for NeoForge's PlayerMainInvWrapper: the 36 main slots of a player's inventory as an item handler.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public class PlayerMainInvWrapper implements IItemHandlerModifiable {
    private final Inventory inventory;

    public PlayerMainInvWrapper(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public int getSlots() {
        return inventory.items.size();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return inventory.items.get(slot);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        inventory.items.set(slot, stack);
        inventory.setChanged();
    }

    /**
     * In NeoForge, an insert that changes the slot then sets the stack's pop time on the client,
     * or broadcasts the player's open menu on the server. This stub does neither.
     */
    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack present = getStackInSlot(slot);
        if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(present, stack)) {
            return stack;
        }
        int limit = Math.min(getSlotLimit(slot), stack.getMaxStackSize());
        int room = limit - present.getCount();
        if (room <= 0) {
            return stack;
        }
        int moved = Math.min(room, stack.getCount());
        if (!simulate) {
            if (present.isEmpty()) {
                setStackInSlot(slot, stack.copyWithCount(moved));
            } else {
                present.grow(moved);
                inventory.setChanged();
            }
        }
        return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack present = getStackInSlot(slot);
        if (amount <= 0 || present.isEmpty()) {
            return ItemStack.EMPTY;
        }
        int taken = Math.min(amount, present.getCount());
        if (simulate) {
            return present.copyWithCount(taken);
        }
        ItemStack result = present.split(taken);
        inventory.setChanged();
        return result;
    }

    @Override
    public int getSlotLimit(int slot) {
        return inventory.getMaxStackSize();
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }
}
