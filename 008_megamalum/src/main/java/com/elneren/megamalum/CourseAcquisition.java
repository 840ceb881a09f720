/*
 * Records lesson needs as acquired in the performed tag. Each need keeps a best count under
 * count_<index> and a sticky flag under <index>, so items later spent or lost do not undo
 * progress; an empty need list is never ready.
 */
package com.elneren.megamalum;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

final class CourseAcquisition {
    private CourseAcquisition() {
    }

    static boolean observe(CompoundTag performed, List<CourseLesson.Need> needs, List<ItemStack> inventory) {
        boolean ready = !needs.isEmpty();
        for (int index = 0; index < needs.size(); index++) {
            CourseLesson.Need need = needs.get(index);
            String key = Integer.toString(index);
            // Example: need 3, stored 1, holding 2 stores 2; later holding 0 keeps 2, and reaching
            // 3 sets the flag for good.
            int count = Math.min(need.count(),
                    Math.max(performed.getInt("count_" + index), CourseInventory.count(inventory, need)));
            performed.putInt("count_" + index, count);
            if (count >= need.count()) {
                performed.putBoolean(key, true);
            }
            ready &= performed.getBoolean(key);
        }
        return ready;
    }
}
