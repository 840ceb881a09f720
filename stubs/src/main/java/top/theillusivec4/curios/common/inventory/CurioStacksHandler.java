// Stand-in for Curios' CurioStacksHandler (the stacks of one slot type): only the members this project calls.
package top.theillusivec4.curios.common.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class CurioStacksHandler implements ICurioStacksHandler {
    private final ICuriosItemHandler itemHandler;
    private final String identifier;
    private final Stacks stacks;
    private final Stacks cosmeticStacks;
    private final List<Boolean> renders;
    private final List<Boolean> activeStates;

    public CurioStacksHandler(ICuriosItemHandler itemHandler, String identifier, int size) {
        this.itemHandler = itemHandler;
        this.identifier = identifier;
        this.stacks = new Stacks(size);
        this.cosmeticStacks = new Stacks(size);
        this.renders = new ArrayList<>(Collections.nCopies(size, true));
        this.activeStates = new ArrayList<>(Collections.nCopies(size, true));
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public IDynamicStackHandler getStacks() {
        return stacks;
    }

    @Override
    public IDynamicStackHandler getCosmeticStacks() {
        return cosmeticStacks;
    }

    @Override
    public List<Boolean> getRenders() {
        return renders;
    }

    @Override
    public List<Boolean> getActiveStates() {
        return activeStates;
    }

    @Override
    public int getSlots() {
        return stacks.getSlots();
    }

    private static final class Stacks implements IDynamicStackHandler {
        private final ItemStack[] items;

        Stacks(int size) {
            items = new ItemStack[size];
            java.util.Arrays.fill(items, ItemStack.EMPTY);
        }

        @Override
        public int getSlots() {
            return items.length;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return items[slot];
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            items[slot] = stack == null ? ItemStack.EMPTY : stack;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return slot >= 0 && slot < items.length;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        /** One item per curio slot; returns what did not fit. */
        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (stack.isEmpty() || !items[slot].isEmpty() || !isItemValid(slot, stack)) {
                return stack;
            }
            if (!simulate) {
                setStackInSlot(slot, stack.copyWithCount(1));
            }
            return stack.copyWithCount(stack.getCount() - 1);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack present = items[slot];
            if (amount <= 0 || present.isEmpty()) {
                return ItemStack.EMPTY;
            }
            ItemStack taken = present.copyWithCount(Math.min(amount, present.getCount()));
            if (!simulate) {
                setStackInSlot(slot, present.getCount() > taken.getCount()
                        ? present.copyWithCount(present.getCount() - taken.getCount()) : ItemStack.EMPTY);
            }
            return taken;
        }
    }
}
