/*
 * Registers three world-generation feature types, each built by its own feature class and taking
 * no configuration, through one deferred register in the megacore namespace. The holders below
 * bind to their features only after register has attached that deferred register to the mod event
 * bus.
 */
package com.elneren.megacore.world.road;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class WorldRoadContent {
    private static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(BuiltInRegistries.FEATURE, "megacore");

    /**
     * Registry id megacore:world_road. The holder supplies the feature instance created at
     * registration.
     */
    public static final DeferredHolder<Feature<?>, Feature<NoneFeatureConfiguration>> WORLD_ROAD =
            FEATURES.register("world_road", WorldRoadFeature::new);

    public static final DeferredHolder<Feature<?>, Feature<NoneFeatureConfiguration>> WORLD_ROAD_VEGETATION_CLEANUP =
            FEATURES.register("world_road_vegetation_cleanup", WorldRoadVegetationCleanupFeature::new);

    public static final DeferredHolder<Feature<?>, Feature<NoneFeatureConfiguration>> WORLD_ROAD_LIGHTING =
            FEATURES.register("world_road_lighting", WorldRoadLightingFeature::new);

    private WorldRoadContent() {
    }

    /**
     * Must receive the mod event bus rather than NeoForge.EVENT_BUS, because deferred registration
     * listens for registry events on the mod bus.
     */
    public static void register(IEventBus modEventBus) {
        FEATURES.register(modEventBus);
    }
}
