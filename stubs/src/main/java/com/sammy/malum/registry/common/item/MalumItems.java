// Stand-in for Malum's MalumItems: only the items this project names, registered when first used (the course's materials when the class loads).
package com.sammy.malum.registry.common.item;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class MalumItems {
    public static final Supplier<Item> ENCYCLOPEDIA_ARCANA = item("encyclopedia_arcana");
    public static final Supplier<Item> ENCYCLOPEDIA_ESOTERICA = item("encyclopedia_esoterica");
    /** The Malum items the course pays with or asks for by id, registered when the host loads this class. */
    public static final Item REFINED_SOULSTONE = material("refined_soulstone");
    public static final Item HALLOWED_GOLD_INGOT = material("hallowed_gold_ingot");
    public static final Item RUNEWOOD_TOTEM_BASE = material("runewood_totem_base");
    public static final Item SCARSTONE = material("scarstone");
    public static final Item SOULBINDING_BRAZIER = material("soulbinding_brazier");
    public static final Item GUST_IGNITER = material("gust_igniter");

    private MalumItems() {
    }

    /** The item under malum:path, registered (as a single-stack item) the first time it is asked for when absent. */
    private static Supplier<Item> item(String path) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("malum", path);
        return () -> BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id)
                : Registry.register(BuiltInRegistries.ITEM, id, new Item(new Item.Properties().stacksTo(1)));
    }

    /** A plain stackable item under malum:path, registered at once. */
    private static Item material(String path) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("malum", path), new Item(new Item.Properties()));
    }
}
