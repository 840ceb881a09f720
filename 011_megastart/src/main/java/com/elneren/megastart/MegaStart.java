/*
 * Mod entry point: the constructor hands the mod event bus to the shelter worldgen and
 * starter-road registrations. It then calls the static register hooks for manor planning, shelter
 * bootstrap, the manor refuge and the two smoke checks. Each hook runs exactly once, at mod
 * construction.
 */
package com.elneren.megastart;

import com.elneren.megastart.shelter.MainlandWorldgenSmoke;
import com.elneren.megastart.shelter.StarterRoadOriginImc;
import com.elneren.megastart.shelter.SurfaceManorLayout;
import com.elneren.megastart.shelter.SurfaceManorRefuge;
import com.elneren.megastart.shelter.SurfaceManorSmoke;
import com.elneren.megastart.shelter.SurvivorShelterBootstrapService;
import com.elneren.megastart.shelter.SurvivorShelterWorldgen;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

@Mod(MegaStart.MOD_ID)
public final class MegaStart {
    /**
     * Identifier passed to the Mod annotation; it must match the mod id the loader expects.
     */
    public static final String MOD_ID = "megastart";
    public static final Logger LOGGER = LogUtils.getLogger();

    public MegaStart(IEventBus modEventBus) {
        SurvivorShelterWorldgen.register(modEventBus);
        StarterRoadOriginImc.register(modEventBus);
        SurfaceManorLayout.registerPlanning();
        SurvivorShelterBootstrapService.register();
        SurfaceManorRefuge.register();
        MainlandWorldgenSmoke.register();
        SurfaceManorSmoke.register();
    }
}
