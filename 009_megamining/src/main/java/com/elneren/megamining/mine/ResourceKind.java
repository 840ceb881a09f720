/*
 * Maps each mine resource to the block id used as its ore, an output item id and a unit count per
 * node. Both ids are parsed once, when the enum constants are built. The registry lookups happen
 * on every call and are never cached, so ids from other mods resolve against whatever is
 * registered at call time. A missing ore block makes nativeState throw, while a missing output
 * item falls back to air, which legacyOutputAvailable reports as false.
 */
package com.elneren.megamining.mine;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Mine resource kinds with their native ore block id, legacy output item id
 * and legacy output units per node.
 */
public enum ResourceKind {
    /**
     * The third argument becomes legacyUnitsPerNode, for example 6 for coal here and 1 for diamond
     * further down.
     */
    COAL("minecraft:deepslate_coal_ore", "minecraft:coal", 6),
    IRON("minecraft:deepslate_iron_ore", "minecraft:raw_iron", 8),
    COPPER("minecraft:deepslate_copper_ore", "minecraft:raw_copper", 8),

    LAPIS("minecraft:deepslate_lapis_ore", "minecraft:lapis_lazuli", 6),
    AMETHYST("minecraft:amethyst_block", "minecraft:amethyst_shard", 4),
    GOLD("minecraft:deepslate_gold_ore", "minecraft:raw_gold", 4),
    /**
     * Ids outside the minecraft namespace, like these, resolve only when the mod that registers
     * them is loaded. Otherwise nativeState throws and legacyOutputAvailable returns false.
     */
    SILVER("iceandfire:deepslate_silver_ore", "iceandfire:raw_silver", 4),
    REDSTONE("minecraft:deepslate_redstone_ore", "minecraft:redstone", 8),

    EMERALD("minecraft:deepslate_emerald_ore", "minecraft:emerald", 1),
    SAPPHIRE("iceandfire:sapphire_ore", "iceandfire:sapphire_gem", 1),
    DIAMOND("minecraft:deepslate_diamond_ore", "minecraft:diamond", 1),

    QUARTZ("minecraft:nether_quartz_ore", "minecraft:quartz", 8),
    NETHER_GOLD("minecraft:nether_gold_ore", "minecraft:gold_nugget", 8),
    ANCIENT_DEBRIS("minecraft:ancient_debris", "minecraft:ancient_debris", 2),

    SOULSTONE("malum:deepslate_soulstone_ore", "malum:raw_soulstone", 1),
    NATURAL_QUARTZ("malum:deepslate_quartz_ore", "malum:natural_quartz", 1),
    BRILLIANCE("malum:brilliant_deepslate", "malum:raw_brilliance", 1),
    CTHONIC_GOLD("malum:cthonic_gold_ore", "malum:cthonic_gold_fragment", 1),
    BLAZING_QUARTZ("malum:blazing_quartz_ore", "malum:blazing_quartz", 1);

    private final ResourceLocation nativeBlockId;
    private final ResourceLocation legacyOutputId;
    private final int legacyUnitsPerNode;

    ResourceKind(String nativeBlockId, String legacyOutputId, int legacyUnitsPerNode) {
        // ResourceLocation.parse throws on a malformed id, which would break initialisation of the
        // whole enum rather than of one constant.
        this.nativeBlockId = ResourceLocation.parse(nativeBlockId);
        this.legacyOutputId = ResourceLocation.parse(legacyOutputId);
        this.legacyUnitsPerNode = legacyUnitsPerNode;
    }

    public BlockState nativeState() {
        // The lookup defaults to air, so an unregistered id and an id registered as air both end
        // in the exception below.
        Block block = BuiltInRegistries.BLOCK.getOptional(nativeBlockId).orElse(Blocks.AIR);
        if (block == Blocks.AIR) {
            throw new IllegalStateException("Missing native mine resource block " + nativeBlockId);
        }
        return block.defaultBlockState();
    }

    public ResourceLocation nativeBlockId() {
        return nativeBlockId;
    }

    public boolean matchesNative(BlockState state) {
        // Compares registry keys of the block only, so every state of the native block matches
        // whatever its property values are.
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(nativeBlockId);
    }

    public Item legacyOutput() {
        // Returns air instead of throwing; callers are expected to check legacyOutputAvailable
        // before using the item.
        return BuiltInRegistries.ITEM.getOptional(legacyOutputId).orElse(Items.AIR);
    }

    public boolean legacyOutputAvailable() {
        return legacyOutput() != Items.AIR;
    }

    public int legacyUnitsPerNode() {
        return legacyUnitsPerNode;
    }
}
