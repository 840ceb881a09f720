/*
 * Client-side registration on the mod event bus. register subscribes three listeners, so it must
 * be called before those events fire. The listeners bind the gnome model layer to GnomeModel's
 * body layer definition, the gnome entity type to GnomeRenderer, and four menu types to their
 * screens.
 */
package com.elneren.megacompanions.client;

import com.elneren.megacompanions.content.MegaCompanionsContent;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

public final class GnomeClient {
    /**
     * Resolves to "megacompanions:gnome" with layer "main". GnomeRenderer bakes this same key, so
     * the registered definition and the baked layer must use this one constant.
     */
    public static final ModelLayerLocation GNOME_LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("megacompanions", "gnome"), "main");

    private GnomeClient() {
    }

    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(GnomeClient::registerLayerDefinitions);
        modEventBus.addListener(GnomeClient::registerRenderers);
        modEventBus.addListener(GnomeClient::registerMenuScreens);
    }

    private static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // The layer definition is supplied as a method reference and is built when the event
        // requests it.
        event.registerLayerDefinition(GNOME_LAYER, GnomeModel::createBodyLayer);
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(MegaCompanionsContent.GNOME.get(), GnomeRenderer::new);
    }

    private static void registerMenuScreens(RegisterMenuScreensEvent event) {
        // Each factory builds a fresh screen from the menu, player inventory and title whenever
        // that menu type is opened on the client.
        event.register(MegaCompanionsContent.SOUL_HEARTH_MENU.get(),
                (menu, inventory, title) -> new CompanionHearthScreen(menu, inventory, title));
        event.register(MegaCompanionsContent.SOUL_WORKPOST_MENU.get(),
                (menu, inventory, title) -> new CompanionWorkpostScreen(menu, inventory, title));
        event.register(MegaCompanionsContent.SOUL_WORKER_STATION_MENU.get(),
                (menu, inventory, title) -> new CompanionWorkerStationScreen(menu, inventory, title));
        event.register(MegaCompanionsContent.COMPANION_EQUIPMENT_MENU.get(),
                (menu, inventory, title) -> new CompanionEquipmentScreen(menu, inventory, title));
    }
}
