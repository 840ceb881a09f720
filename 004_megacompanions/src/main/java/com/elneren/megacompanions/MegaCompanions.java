/*
 * Mod entry point: the loader constructs it with the mod event bus, and it registers content on
 * that bus, then calls CompanionEvents.register(), and on the client distribution also registers
 * the gnome client hooks on the same bus.
 */
package com.elneren.megacompanions;

import com.elneren.megacompanions.client.GnomeClient;
import com.elneren.megacompanions.content.MegaCompanionsContent;
import com.elneren.megacompanions.runtime.CompanionEvents;
import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

@Mod(MegaCompanions.MOD_ID)
public final class MegaCompanions {
    public static final String MOD_ID = "megacompanions";
    public static final Logger LOGGER = LogUtils.getLogger();

    public MegaCompanions(IEventBus modEventBus) {
        MegaCompanionsContent.register(modEventBus);
        CompanionEvents.register();
        // The client registration is skipped on a dedicated server, so GnomeClient is only called
        // where the game runs on the client distribution.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            GnomeClient.register(modEventBus);
        }
    }
}
