// Stand-in for Curios' ICuriosItemHandler: only the members this project calls.
package top.theillusivec4.curios.api.type.capability;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public interface ICuriosItemHandler {
    LivingEntity getWearer();

    Map<String, ICurioStacksHandler> getCurios();

    Optional<ICurioStacksHandler> getStacksHandler(String identifier);

    List<SlotResult> findCurios(Predicate<ItemStack> filter);

    default Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter) {
        List<SlotResult> found = findCurios(filter);
        return found.isEmpty() ? Optional.empty() : Optional.of(found.getFirst());
    }

    default Optional<SlotResult> findFirstCurio(Item item) {
        return findFirstCurio(stack -> stack.is(item));
    }

    /** Every equipped (non-cosmetic) curio slot as one inventory, in slot-type order. */
    default IItemHandlerModifiable getEquippedCurios() {
        List<IDynamicStackHandler> parts = getCurios().values().stream().map(ICurioStacksHandler::getStacks).toList();
        return new IItemHandlerModifiable() {
            private IDynamicStackHandler part(int[] slot) {
                for (IDynamicStackHandler handler : parts) {
                    if (slot[0] < handler.getSlots()) return handler;
                    slot[0] -= handler.getSlots();
                }
                // An out-of-range slot throws here, whereas Curios joins the handlers with
                // NeoForge's CombinedInvWrapper, which treats such a slot as an empty handler
                // would.
                throw new IndexOutOfBoundsException("No equipped curio slot " + slot[0]);
            }

            @Override
            public int getSlots() {
                return parts.stream().mapToInt(IDynamicStackHandler::getSlots).sum();
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                int[] local = {slot};
                return part(local).getStackInSlot(local[0]);
            }

            @Override
            public void setStackInSlot(int slot, ItemStack stack) {
                int[] local = {slot};
                part(local).setStackInSlot(local[0], stack);
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                int[] local = {slot};
                return part(local).insertItem(local[0], stack, simulate);
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                int[] local = {slot};
                return part(local).extractItem(local[0], amount, simulate);
            }

            @Override
            public int getSlotLimit(int slot) {
                int[] local = {slot};
                return part(local).getSlotLimit(local[0]);
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                int[] local = {slot};
                return part(local).isItemValid(local[0], stack);
            }
        };
    }
}
