/*
 * Gives the four copper armour pieces a copper tint whenever the stack has no dye colour of its
 * own. A single IClientItemExtensions supplies that default dye colour. register attaches two
 * mod-bus listeners: one binds the extension to the armour items, and the other registers item
 * colour handlers that reuse it for tint layer 0.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.equipment.CopperEquipment;

import java.util.List;

import net.minecraft.util.FastColor;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.registries.DeferredItem;

/** Client-side colour rules for copper equipment. */
public final class CopperEquipmentClient {
    private static final int COPPER_COLOR = 0xEAA078;

    public static final IClientItemExtensions ARMOR_COLORS =
            new IClientItemExtensions() {
        @Override
        public int getDefaultDyeColor(ItemStack stack) {
            // opaque sets the alpha byte, so 0xEAA078 becomes 0xFFEAA078. That value is the
            // fallback when the stack has no dyed-colour component.
            return DyedItemColor.getOrDefault(stack, FastColor.ARGB32.opaque(COPPER_COLOR));
        }
    };

    private CopperEquipmentClient() {
    }

    public static void register(IEventBus modEventBus) {
        // The deferred items are resolved with get() inside the listener, when the event fires,
        // not when register runs.
        modEventBus.addListener((RegisterClientExtensionsEvent event) ->
                event.registerItem(ARMOR_COLORS,
                        CopperEquipment.HELMET.get(),
                        CopperEquipment.CHESTPLATE.get(),
                        CopperEquipment.LEGGINGS.get(),
                        CopperEquipment.BOOTS.get()));
        modEventBus.addListener((RegisterColorHandlersEvent.Item event) -> {
            for (DeferredItem<ArmorItem> armor : List.of(
                    CopperEquipment.HELMET,
                    CopperEquipment.CHESTPLATE,
                    CopperEquipment.LEGGINGS,
                    CopperEquipment.BOOTS)) {
                // Only tint layer 0 takes the dye colour. Every other layer gets opaque white,
                // which leaves its texture colours unchanged.
                event.register((stack, tintIndex) -> tintIndex == 0
                        ? ARMOR_COLORS.getDefaultDyeColor(stack)
                        : 0xFFFFFFFF, armor.get());
            }
        });
    }
}
