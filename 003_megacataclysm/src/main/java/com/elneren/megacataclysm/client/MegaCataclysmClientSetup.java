/*
 * Wires up client-only behaviour, reached only through the dist check in the mod constructor.
 * Client setup marks the eight rift blocks translucent and records the Infernal Forge trophy with
 * the active trophy client registry. A game-bus listener adds a gold tooltip line to that same
 * trophy item.
 */
package com.elneren.megacataclysm.client;

import com.elneren.megacataclysm.content.MegaCataclysmContent;
import com.elneren.megacataclysm.trophy.InfernalForgeTrophyIntegration;
import com.elneren.megacore.client.ActiveTrophyClientRegistry;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public final class MegaCataclysmClientSetup {
    private MegaCataclysmClientSetup() {}

    public static void register(IEventBus modEventBus) {
        // Setup is a mod-bus lifecycle event while tooltips fire on the game bus, so the two
        // listeners go to different buses.
        modEventBus.addListener(MegaCataclysmClientSetup::onClientSetup);
        NeoForge.EVENT_BUS.addListener(MegaCataclysmClientSetup::onTooltip);
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        // FMLClientSetupEvent handlers may run in parallel across mods; enqueueWork defers the
        // render layer and registry calls to the main thread.
        event.enqueueWork(() -> {
            // The translucent layer draws these blocks with alpha blending; the seal block keeps
            // its default layer.
            ItemBlockRenderTypes.setRenderLayer((Block) MegaCataclysmContent.MOLTEN_RIFT.get(), RenderType.translucent());
            ItemBlockRenderTypes.setRenderLayer((Block) MegaCataclysmContent.VOID_RIFT.get(), RenderType.translucent());
            ItemBlockRenderTypes.setRenderLayer((Block) MegaCataclysmContent.ASHEN_RIFT.get(), RenderType.translucent());
            ItemBlockRenderTypes.setRenderLayer((Block) MegaCataclysmContent.MECHANICAL_RIFT.get(), RenderType.translucent());
            ItemBlockRenderTypes.setRenderLayer((Block) MegaCataclysmContent.ABYSSAL_RIFT.get(), RenderType.translucent());
            ItemBlockRenderTypes.setRenderLayer((Block) MegaCataclysmContent.SAND_RIFT.get(), RenderType.translucent());
            ItemBlockRenderTypes.setRenderLayer((Block) MegaCataclysmContent.FROST_RIFT.get(), RenderType.translucent());
            ItemBlockRenderTypes.setRenderLayer((Block) MegaCataclysmContent.STORM_RIFT.get(), RenderType.translucent());
            ActiveTrophyClientRegistry.register(InfernalForgeTrophyIntegration.ITEM_ID);
        });
    }

    private static void onTooltip(ItemTooltipEvent event) {
        // Runs for every tooltip drawn, but matches by registry id against ITEM_ID, so only that
        // one item gets the translatable line.
        if (BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem()).equals(InfernalForgeTrophyIntegration.ITEM_ID)) {
            event.getToolTip().add(Component.translatable("tooltip.megacataclysm.infernal_forge.active_trophy")
                    .withStyle(ChatFormatting.GOLD));
        }
    }
}
