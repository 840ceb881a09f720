/*
 * Sets up natural spawning for mine interiors. register adds the biome modifier codec to the bus,
 * marks each authored mine's interior dimension as a cave for SpawnEcology, and excludes spawn
 * sites near portal arrivals via protectedArrival. overworldHabitat reports the interiors other
 * than the nether drift.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.world.NearbySpawnSites;
import com.elneren.megacore.world.SpawnEcology;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class MineEcology {
    private static final DeferredRegister<MapCodec<? extends BiomeModifier>> MODIFIERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.BIOME_MODIFIER_SERIALIZERS, "megamining");

    static {
        // Runs when the class loads, so the codec entry exists before register attaches the
        // deferred register to the bus.
        MODIFIERS.register("mine_ecology", () -> MineBiomeModifier.CODEC);
    }

    private MineEcology() {}

    public static void register(IEventBus bus) {
        MODIFIERS.register(bus);
        for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
            SpawnEcology.registerCave(mine.interiorDimension());
        }
        // NearbySpawnSites calls this predicate with a level and position; a true result excludes
        // that site.
        NearbySpawnSites.exclude(MineEcology::protectedArrival);
    }

    public static boolean overworldHabitat(ResourceLocation dimension) {
        return AuthoredMineDefinition.ordered().stream()
                .anyMatch(mine -> mine != AuthoredMineDefinition.NETHER_ORE_DRIFT
                        && mine.interiorDimension().equals(dimension));
    }

    static boolean protectedArrival(ServerLevel level, BlockPos position) {
        for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
            if (!mine.interiorDimension().equals(level.dimension().location())) continue;
            MineChunkWorldgen.Plan plan = MinePortalService.plan(level.getServer(), mine);
            // Only the first mine whose interior matches the level is checked. With no portal plan
            // the whole dimension counts as protected; otherwise positions with squared distance
            // under 144 (12 blocks) from the arrival are protected. For example, 10 blocks along
            // one axis gives 100 and is protected, while 12 gives 144 and is not.
            return plan == null || position.distSqr(MinePortalLayout.arrival(
                    plan.surface(), plan.facing(), true)) < 144.0D;
        }
        // Levels that are no mine's interior never protect any position.
        return false;
    }
}
