// Stand-in for Malum's MalumItems: only the items this project names, registered when first used.
package com.sammy.malum.registry.common.item;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class MalumItems {
    public static final Supplier<Item> ENCYCLOPEDIA_ARCANA = item("encyclopedia_arcana");
    public static final Supplier<Item> ENCYCLOPEDIA_ESOTERICA = item("encyclopedia_esoterica");

    private MalumItems() {
    }

    /** The item under malum:path, registered (as a single-stack item) the first time it is asked for when absent. */
    private static Supplier<Item> item(String path) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("malum", path);
        return () -> BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id)
                : Registry.register(BuiltInRegistries.ITEM, id, new Item(new Item.Properties().stacksTo(1)));
    }
}
