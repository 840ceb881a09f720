// Stand-in for Malum's geas effect kinds: a registered geas and the item that shows it.
package com.sammy.malum.core.systems.geas;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class GeasEffectType {
    private final ResourceLocation registryName;
    private final Item displayItem;

    public GeasEffectType(ResourceLocation registryName, Item displayItem) {
        this.registryName = registryName;
        this.displayItem = displayItem;
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }

    public ItemStack createDefaultStack() {
        return new ItemStack(displayItem);
    }
}
