/*
 * Registers the codecs of three global loot modifiers under the "megacore" namespace, so
 * loot-modifier JSON can name them as weapon_material, owned_content and boss_knowledge.
 */
package com.elneren.megacore.loot;

import com.elneren.megacore.enchanting.BossKnowledgeLootModifier;
import com.mojang.serialization.MapCodec;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class RpgWeaponLootModifiers {
    /**
     * Entries are bound only after register has been called with the mod event bus.
     */
    private static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> SERIALIZERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "megacore");

    private RpgWeaponLootModifiers() {}

    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>,
            MapCodec<WeaponMaterialLootModifier>> WEAPON_MATERIAL =
                    SERIALIZERS.register("weapon_material", () -> WeaponMaterialLootModifier.CODEC);

    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>,
            MapCodec<OwnedContentLootModifier>> OWNED_CONTENT =
            SERIALIZERS.register("owned_content", () -> OwnedContentLootModifier.CODEC);

    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>,
            MapCodec<BossKnowledgeLootModifier>> BOSS_KNOWLEDGE =
                    SERIALIZERS.register("boss_knowledge", () -> BossKnowledgeLootModifier.CODEC);

    public static void register(IEventBus modEventBus) { SERIALIZERS.register(modEventBus); }
}
