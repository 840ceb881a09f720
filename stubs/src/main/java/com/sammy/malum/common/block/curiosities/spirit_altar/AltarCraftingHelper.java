// Stand-in for Malum's AltarCraftingHelper: the pedestals around an altar and the extra items they still lack.
package com.sammy.malum.common.block.curiosities.spirit_altar;

import java.util.ArrayList;
import java.util.List;

import com.sammy.malum.common.block.storage.IMalumSpecialItemAccessPoint;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

public final class AltarCraftingHelper {
    /** Pedestals count within this many blocks of the altar, sideways, and 2 up or down. */
    private static final int HORIZONTAL_RANGE = 4;
    private static final int VERTICAL_RANGE = 2;

    private AltarCraftingHelper() {
    }

    public static List<IMalumSpecialItemAccessPoint> capturePedestals(Level level, BlockPos altar) {
        List<IMalumSpecialItemAccessPoint> found = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(altar.offset(-HORIZONTAL_RANGE, -VERTICAL_RANGE, -HORIZONTAL_RANGE),
                altar.offset(HORIZONTAL_RANGE, VERTICAL_RANGE, HORIZONTAL_RANGE))) {
            if (level.getBlockEntity(pos) instanceof IMalumSpecialItemAccessPoint point) found.add(point);
        }
        return found;
    }

    /** The pedestals' stored items as one inventory. */
    public static IItemHandlerModifiable createPedestalInventoryCapture(List<IMalumSpecialItemAccessPoint> pedestals) {
        return new CombinedInvWrapper(pedestals.stream().map(IMalumSpecialItemAccessPoint::getSuppliedInventory)
                .toArray(IItemHandlerModifiable[]::new));
    }

    /** The first extra input the inventory cannot cover, each stack credited once; null when all are there. */
    public static SizedIngredient getFirstMissingIngredient(IItemHandler inventory, List<SizedIngredient> extras) {
        int[] left = new int[inventory.getSlots()];
        for (int i = 0; i < left.length; i++) left[i] = inventory.getStackInSlot(i).getCount();
        for (SizedIngredient extra : extras) {
            int needed = extra.count();
            for (int i = 0; i < left.length && needed > 0; i++) {
                if (extra.ingredient().test(inventory.getStackInSlot(i))) {
                    int used = Math.min(needed, left[i]);
                    needed -= used;
                    left[i] -= used;
                }
            }
            if (needed > 0) return extra;
        }
        return null;
    }
}
