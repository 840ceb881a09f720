// Stand-in for Malum's soulwoven pouch contents.
package com.sammy.malum.common.data.component.pouch;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public class SoulwovenPouchContentsComponent extends MalumPouchContentsComponent {
    public SoulwovenPouchContentsComponent(List<ItemStack> items) {
        super(items);
    }
}
