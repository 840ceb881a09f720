/*
 * Holds the deferred register for the mod's global loot modifier codecs under the megabic
 * namespace, along with its two entries, which the modifiers' codec() methods resolve. register
 * must be given the mod event bus during startup so that the holders are filled.
 */
package com.elneren.megabic.loot;

import com.mojang.serialization.MapCodec;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class MegaBicLootModifiers {
    private static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> SERIALIZERS =
        DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "megabic");

    /**
     * Loot modifier data files refer to this entry as megabic:born_in_chaos_chest_limit and to the
     * next as megabic:bog_iron_loot_filter.
     */
    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<BornInChaosChestLootLimiter>> BORN_IN_CHAOS_CHEST_LIMIT =
        SERIALIZERS.register("born_in_chaos_chest_limit", () -> BornInChaosChestLootLimiter.CODEC);

    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<BogIronLootFilter>> BOG_IRON_LOOT_FILTER =
        SERIALIZERS.register("bog_iron_loot_filter", () -> BogIronLootFilter.CODEC);

    private MegaBicLootModifiers() {
    }

    public static void register(IEventBus modEventBus) {
        SERIALIZERS.register(modEventBus);
    }
}
