/*
 * Client-only mod entry point. Its constructor only passes the mod event bus to
 * ClientHudEvents.register.
 */
package com.elneren.megahud;

import com.elneren.megahud.client.ClientHudEvents;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod(value = MegaHudClient.MOD_ID, dist = Dist.CLIENT)
public final class MegaHudClient {

    public static final String MOD_ID = "megahud";

    public MegaHudClient(IEventBus modEventBus) {
        ClientHudEvents.register(modEventBus);
    }
}
