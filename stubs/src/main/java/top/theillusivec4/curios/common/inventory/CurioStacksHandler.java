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
        this.stacks = new Stacks(size, false);
        this.cosmeticStacks = new Stacks(size, true);
        this.renders = new ArrayList<>(Collections.nCopies(size, true));
        this.activeStates = new ArrayList<>(Collections.nCopies(size, true));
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

    private final class Stacks implements IDynamicStackHandler {
        private final ItemStack[] items;
        private final boolean cosmetic;
        /** The attribute modifiers each equipped slot gives its wearer, to take off again on change. */
        private final java.util.Map<Integer, com.google.common.collect.Multimap<net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute>,
                net.minecraft.world.entity.ai.attributes.AttributeModifier>> applied = new java.util.HashMap<>();

        Stacks(int size, boolean cosmetic) {
            items = new ItemStack[size];
            this.cosmetic = cosmetic;
            java.util.Arrays.fill(items, ItemStack.EMPTY);
        }

        private top.theillusivec4.curios.api.SlotContext context(int slot) {
            return new top.theillusivec4.curios.api.SlotContext(identifier, itemHandler.getWearer(), slot, cosmetic,
                    slot < renders.size() && renders.get(slot));
        }

        /**
         * A change of an equipped (not cosmetic) slot posts CurioChangeEvent and swaps the wearer's
         * attribute modifiers: those CurioAttributeModifierEvent listeners give the new stack.
         */
        private void changed(int slot, ItemStack from, ItemStack to) {
            var wearer = itemHandler.getWearer();
            // Attribute modifiers are swapped and CurioChangeEvent is posted the moment a slot is
            // set in this stub, unlike Curios, which finds changed slots while ticking the wearer.
            if (cosmetic || wearer == null || ItemStack.matches(from, to)) return;
            var old = applied.remove(slot);
            if (old != null) old.forEach((attribute, modifier) -> {
                var instance = wearer.getAttribute(attribute);
                if (instance != null) instance.removeModifier(modifier.id());
            });
            if (!to.isEmpty()) {
                var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new top.theillusivec4.curios.api.event.CurioAttributeModifierEvent(
                        to, context(slot), net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("curios", identifier + "/" + slot),
                        com.google.common.collect.LinkedHashMultimap.create()));
                var modifiers = com.google.common.collect.LinkedHashMultimap.create(event.getModifiers());
                modifiers.forEach((attribute, modifier) -> {
                    var instance = wearer.getAttribute(attribute);
                    if (instance != null) instance.addOrUpdateTransientModifier(modifier);
                });
                applied.put(slot, modifiers);
            }
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new top.theillusivec4.curios.api.event.CurioChangeEvent(wearer, identifier, slot, from, to));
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
            ItemStack from = items[slot];
            items[slot] = stack == null ? ItemStack.EMPTY : stack;
            changed(slot, from, items[slot]);
        }

        @Override
        /**
         * In range, and CurioCanEquipEvent decides: TRUE or FALSE stand, DEFAULT lets the slot's
         * curios item tag (curios:<slot> or curios:curio) decide.
         */
        public boolean isItemValid(int slot, ItemStack stack) {
            if (slot < 0 || slot >= items.length) return false;
            if (stack.isEmpty() || itemHandler.getWearer() == null) return true;
            var result = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new top.theillusivec4.curios.api.event.CurioCanEquipEvent(stack, context(slot))).getEquipResult();
            if (!result.isDefault()) return result.isTrue();
            return top.theillusivec4.curios.api.CuriosApi.getItemStackSlots(stack, itemHandler.getWearer()).containsKey(identifier);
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
