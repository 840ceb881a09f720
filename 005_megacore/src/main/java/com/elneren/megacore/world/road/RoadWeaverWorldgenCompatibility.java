/*
 * At common setup, fails startup unless the road mod is loaded at one exact version, then loads
 * its road API.
 */
package com.elneren.megacore.world.road;

import com.elneren.megacore.MegaCore;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Requires the supported RoadWeaver version at common setup and loads its road API.
 */
public final class RoadWeaverWorldgenCompatibility {
    private RoadWeaverWorldgenCompatibility() {}

    /**
     * Must be given the mod event bus so that onCommonSetup runs during common setup.
     */
    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(RoadWeaverWorldgenCompatibility::onCommonSetup);
    }

    private static void onCommonSetup(FMLCommonSetupEvent event) {
        // A missing mod throws during setup rather than leaving roads without a provider.
        ModContainer container = ModList.get().getModContainerById("roadweaver")
            .orElseThrow(() -> new IllegalStateException("RoadWeaver is required as the pack road authority"));
        String version = container.getModInfo().getVersion().toString();
        // The version must match the string exactly; any other version string throws.
        if (!"2.3.1-1.21.1".equals(version)) {
            throw new IllegalStateException("Unsupported RoadWeaver " + version
                + "; expected 2.3.1-1.21.1");
        }

        // Load the road API eagerly.
        RoadWeaverRoadConnector.Api.load();
        // The log prints the constant, which equals the loaded version once the check above has
        // passed.
        MegaCore.LOGGER.info("Verified active RoadWeaver {} road authority",
            "2.3.1-1.21.1");
    }
}
