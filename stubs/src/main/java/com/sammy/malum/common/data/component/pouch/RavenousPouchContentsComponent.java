// Stand-in for Malum's ravenous pouch contents.
package com.sammy.malum.common.data.component.pouch;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public class RavenousPouchContentsComponent extends MalumPouchContentsComponent {
    public RavenousPouchContentsComponent(List<ItemStack> items) {
        super(items);
    }
}
