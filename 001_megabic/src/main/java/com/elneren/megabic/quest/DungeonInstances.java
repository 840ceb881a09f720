/*
 * Registers the quest portal routes first, then marks the spider lair and instanced dungeon
 * dimensions with the population policy. It then registers both dimensions as owned instances,
 * each with a grid-cell resolver and a death-arrival handler.
 */
package com.elneren.megabic.quest;

import com.elneren.megacore.quest.api.OwnedInstanceRegistry;
import com.elneren.megacore.world.DungeonPopulationPolicy;

/** Registers BIC-owned dungeon instance dimensions with population and death-arrival policies. */
public final class DungeonInstances {
    private DungeonInstances() {
    }

    public static void register() {
        DungeonQuestPortalRoutes.register();
        DungeonPopulationPolicy.registerDimension(
            SpiderLairLocationProvider.SPIDER_LAIR_DIMENSION.location());
        DungeonPopulationPolicy.registerDimension(
            InstancedDungeonBuildService.INSTANCE_DIMENSION.location());
        // The spider lair dimension is split into cells of size 192 and the general instance
        // dimension into cells of size 256, through the shared gridCell helper. Each uses its
        // provider's deathArrival method.
        OwnedInstanceRegistry.register(
            SpiderLairLocationProvider.SPIDER_LAIR_DIMENSION.location(),
            (level, position) -> OwnedInstanceRegistry.gridCell(level, position, 192),
            SpiderLairLocationProvider::deathArrival);
        OwnedInstanceRegistry.register(
            InstancedDungeonBuildService.INSTANCE_DIMENSION.location(),
            (level, position) -> OwnedInstanceRegistry.gridCell(level, position, 256),
            InstancedDungeonBuildService::deathArrival);
    }
}
