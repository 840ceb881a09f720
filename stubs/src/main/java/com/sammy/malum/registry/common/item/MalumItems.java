// Stand-in for Malum's MalumItems: only the items this project names, registered when first used (the course's materials and block items when the class loads).
package com.sammy.malum.registry.common.item;

import java.util.function.Supplier;

import com.sammy.malum.registry.common.block.MalumBlocks;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class MalumItems {
    public static final Supplier<Item> ENCYCLOPEDIA_ARCANA = item("encyclopedia_arcana");
    public static final Supplier<Item> ENCYCLOPEDIA_ESOTERICA = item("encyclopedia_esoterica");
    /** The Malum items the course pays with or asks for by id, registered when the host loads this class. */
    public static final Item REFINED_SOULSTONE = material("refined_soulstone");
    public static final Item HALLOWED_GOLD_INGOT = material("hallowed_gold_ingot");
    public static final Item RUNEWOOD_TOTEM_BASE = block(MalumBlocks.RUNEWOOD_TOTEM_BASE);
    public static final Item SOULWOOD_TOTEM_BASE = block(MalumBlocks.SOULWOOD_TOTEM_BASE);
    public static final Item RUNEWOOD_LOG = block(MalumBlocks.RUNEWOOD_LOG);
    public static final Item SACRED_SPIRIT = material("sacred_spirit");
    public static final Item ARCANE_SPIRIT = material("arcane_spirit");
    public static final Item SCARSTONE = material("scarstone");
    public static final Item SOULBINDING_BRAZIER = block(MalumBlocks.SOULBINDING_BRAZIER);
    public static final Item SPIRIT_ALTAR = block(MalumBlocks.SPIRIT_ALTAR);
    public static final Item SPIRIT_CRUCIBLE = block(MalumBlocks.SPIRIT_CRUCIBLE);
    /** The sigil that binds the pact's geas at a soulbinding brazier. */
    public static final Item PACT_OF_THE_RAVENOUS = material("pact_of_the_ravenous");
    public static final Item GUST_IGNITER = material("gust_igniter");

    private MalumItems() {
    }

    /** The block item of a Malum block, under the block's id. */
    private static Item block(Block block) {
        return Registry.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(block), new BlockItem(block, new Item.Properties()));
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
