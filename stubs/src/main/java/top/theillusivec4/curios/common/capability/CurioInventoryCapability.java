// Stand-in for Curios' per-entity curio inventory: only the members this project calls.
package top.theillusivec4.curios.common.capability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.ISlotType;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;
import top.theillusivec4.curios.common.inventory.CurioStacksHandler;

public class CurioInventoryCapability implements ICuriosItemHandler, net.neoforged.neoforge.common.util.INBTSerializable<net.minecraft.nbt.CompoundTag> {
    private final LivingEntity wearer;
    private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();
    /** The saved stacks read back into an inventory with no wearer yet (it has no slots to put them in). */
    private net.minecraft.nbt.CompoundTag loaded = new net.minecraft.nbt.CompoundTag();

    public CurioInventoryCapability(LivingEntity wearer, Map<String, ISlotType> slots) {
        this.wearer = wearer;
        slots.forEach((id, type) -> curios.put(id, new CurioStacksHandler(this, id, type.getSize())));
    }

    @Override
    public LivingEntity getWearer() {
        return wearer;
    }

    @Override
    public Map<String, ICurioStacksHandler> getCurios() {
        return Collections.unmodifiableMap(curios);
    }

    @Override
    public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
        return Optional.ofNullable(curios.get(identifier));
    }

    @Override
    public List<SlotResult> findCurios(Predicate<ItemStack> filter) {
        List<SlotResult> found = new ArrayList<>();
        curios.forEach((id, handler) -> {
            IDynamicStackHandler stacks = handler.getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack stack = stacks.getStackInSlot(i);
                if (!stack.isEmpty() && filter.test(stack)) {
                    boolean visible = i < handler.getRenders().size() && handler.getRenders().get(i);
                    found.add(new SlotResult(new SlotContext(id, wearer, i, false, visible), stack));
                }
            }
        });
        return found;
    }

    /** Each slot type's equipped stacks, by slot index. */
    @Override
    public net.minecraft.nbt.CompoundTag serializeNBT(net.minecraft.core.HolderLookup.Provider registries) {
        if (wearer == null) return loaded.copy();
        // Only equipped stacks are written in this stub; cosmetic stacks and render toggles are
        // neither saved nor read back, unlike Curios, which saves them alongside the equipped
        // stacks.
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        curios.forEach((id, handler) -> {
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            IDynamicStackHandler stacks = handler.getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                if (stacks.getStackInSlot(i).isEmpty()) continue;
                net.minecraft.nbt.CompoundTag entry = new net.minecraft.nbt.CompoundTag();
                entry.putInt("Slot", i);
                list.add(stacks.getStackInSlot(i).save(registries, entry));
            }
            tag.put(id, list);
        });
        return tag;
    }

    @Override
    public void deserializeNBT(net.minecraft.core.HolderLookup.Provider registries, net.minecraft.nbt.CompoundTag tag) {
        if (wearer == null) {
            loaded = tag.copy();
            return;
        }
        curios.forEach((id, handler) -> {
            IDynamicStackHandler stacks = handler.getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) stacks.setStackInSlot(i, ItemStack.EMPTY);
            net.minecraft.nbt.ListTag list = tag.getList(id, net.minecraft.nbt.Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                int slot = list.getCompound(i).getInt("Slot");
                if (slot < stacks.getSlots()) stacks.setStackInSlot(slot, ItemStack.parseOptional(registries, list.getCompound(i)));
            }
        });
    }
}
