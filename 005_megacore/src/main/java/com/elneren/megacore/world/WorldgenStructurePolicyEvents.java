/*
 * Hooks the structure policy check onto the NeoForge server-started event, so the check runs once
 * the server and its registries are up. register must be called for that to happen.
 */
package com.elneren.megacore.world;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

public final class WorldgenStructurePolicyEvents {
    private WorldgenStructurePolicyEvents() {
    }

    public static void register() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(WorldgenStructurePolicyEvents::onServerStarted);
    }

    private static void onServerStarted(ServerStartedEvent event) {
        WorldgenStructurePolicy.enforce(event.getServer());
    }
}
