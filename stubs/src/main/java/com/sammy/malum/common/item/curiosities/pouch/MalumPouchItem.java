// Stand-in for Malum's MalumPouchItem: a pouch keeping its contents in a component of the stack.
package com.sammy.malum.common.item.curiosities.pouch;

import java.util.List;

import com.sammy.malum.common.data.component.pouch.MalumPouchContentsComponent;
import com.sammy.malum.common.data.component.pouch.RavenousPouchContentsComponent;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class MalumPouchItem extends Item {
    public static final DataComponentType<MalumPouchContentsComponent> CONTENTS =
            DataComponentType.<MalumPouchContentsComponent>builder().build();

    public MalumPouchItem(Properties properties) {
        super(properties);
    }

    public MalumPouchContentsComponent getContents(ItemStack stack) {
        return stack.getOrDefault(CONTENTS, new RavenousPouchContentsComponent(List.of()));
    }

    public void setContents(ItemStack stack, MalumPouchContentsComponent contents) {
        stack.set(CONTENTS, contents);
    }
}
