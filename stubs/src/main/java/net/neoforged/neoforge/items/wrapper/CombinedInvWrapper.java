// Stand-in for NeoForge's CombinedInvWrapper: several item handlers seen as one, slots numbered in order.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public class CombinedInvWrapper implements IItemHandlerModifiable {
    private final IItemHandlerModifiable[] handlers;

    public CombinedInvWrapper(IItemHandlerModifiable... handlers) {
        this.handlers = handlers;
    }

    /**
     * Slot counts are summed afresh on each call, whereas NeoForge fixes them when the wrapper is
     * built. A negative slot here reaches the first handler as a negative local slot, where
     * NeoForge answers from an empty handler.
     */
    private int handlerIndex(int slot) {
        for (int i = 0; i < handlers.length; i++) {
            if (slot < handlers[i].getSlots()) return i;
            slot -= handlers[i].getSlots();
        }
        return -1;
    }

    private int localSlot(int slot) {
        for (IItemHandlerModifiable handler : handlers) {
            if (slot < handler.getSlots()) return slot;
            slot -= handler.getSlots();
        }
        return -1;
    }

    @Override
    public int getSlots() {
        int slots = 0;
        for (IItemHandlerModifiable handler : handlers) slots += handler.getSlots();
        return slots;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        int index = handlerIndex(slot);
        return index < 0 ? ItemStack.EMPTY : handlers[index].getStackInSlot(localSlot(slot));
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        int index = handlerIndex(slot);
        if (index >= 0) handlers[index].setStackInSlot(localSlot(slot), stack);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        int index = handlerIndex(slot);
        return index < 0 ? stack : handlers[index].insertItem(localSlot(slot), stack, simulate);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        int index = handlerIndex(slot);
        return index < 0 ? ItemStack.EMPTY : handlers[index].extractItem(localSlot(slot), amount, simulate);
    }

    @Override
    public int getSlotLimit(int slot) {
        int index = handlerIndex(slot);
        return index < 0 ? 0 : handlers[index].getSlotLimit(localSlot(slot));
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        int index = handlerIndex(slot);
        return index >= 0 && handlers[index].isItemValid(localSlot(slot), stack);
    }
}
