/*
 * Puts the spider rift block in the translucent render layer on the client. `register` attaches
 * `onClientSetup` to the mod event bus. The layer change goes through `enqueueWork` so it runs on
 * the main thread rather than during parallel mod setup.
 */
package com.elneren.megabic.client;

import com.elneren.megabic.content.MegaBicContent;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

public final class MegaBicClientSetup {
    private MegaBicClientSetup() {
    }

    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(MegaBicClientSetup::onClientSetup);
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> ItemBlockRenderTypes.setRenderLayer(
                MegaBicContent.SPIDER_RIFT.get(),
                RenderType.translucent()
        ));
    }
}
