/*
 * Registers two persistent item data components under the "megacore" namespace. One holds
 * RpgWeaponData on weapons and the other holds a single RpgAffixRoll as a loose rune.
 */
package com.elneren.megacore.loot;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Stable data-component identity for RPG weapon facts. */
public final class RpgWeaponComponents {
    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "megacore");

    /**
     * persistent() saves the component with the item stack, and cacheEncoding() reuses its encoded
     * form.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<RpgWeaponData>> WEAPON_DATA =
            COMPONENTS.registerComponentType("rpg_weapon", builder -> builder
                    .persistent(RpgWeaponData.CODEC)
                    .cacheEncoding());

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<RpgAffixRoll>> LOOSE_RUNE =
            COMPONENTS.registerComponentType("loose_rune", builder -> builder
                    .persistent(RpgAffixRoll.CODEC)
                    .cacheEncoding());

    private RpgWeaponComponents() {}

    /**
     * Must be given the mod event bus during setup; otherwise both holders stay unbound and using
     * them fails.
     */
    public static void register(IEventBus modEventBus) {
        COMPONENTS.register(modEventBus);
    }
}
