/*
 * Runs when road terrain is ready. It builds or reloads the wilderness plan and the offshore
 * island list, rebinds the router's river and starter density functions to them, and installs a
 * new climate sampler on the level's random state. Location planning only previews and persists
 * nothing. Otherwise the data objects resolve and store the plan, allowing fresh computation only
 * during initial setup of an uninitialized world.
 */
package com.elneren.megastart.shelter;

import com.elneren.megacore.world.road.OwnedRoadTerrain;
import com.elneren.megacore.world.road.RoadTerrainReadyEvent;
import com.elneren.megacore.world.road.WildernessTerrainData;
import com.elneren.megacore.world.road.WildernessTerrainPlan;
import com.elneren.megastart.MegaStart;
import com.elneren.megastart.api.OffshoreIsland;
import com.elneren.megastart.mixin.RandomStateAccessor;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;

final class WildernessTerrainBootstrap {
	private WildernessTerrainBootstrap() {
	}

	/**
	 * Does nothing unless the generator is noise-based, a river valley owner sits in the depth
	 * function and the final density is starter terrain.
	 */
	static void ready(RoadTerrainReadyEvent event) {
		ServerLevel level = event.level();
		RandomState random = level.getChunkSource().randomState();
		if (!(level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator generator)
				|| RiverValleyDensity.find(random.router().depth()) == null
				|| !(random.router().finalDensity() instanceof StarterTerrainDensity starter)) {
			return;
		}

		WildernessTerrainData terrainData = WildernessTerrainData.get(level);
		// A finalized plan whose river owner already carries terrain needs no rebuild.
		if (terrainData.finalized()
				&& RiverValleyDensity.find(random.router().depth()).hasTerrain()) {
			return;
		}

		long started = System.nanoTime();
		// Adds a 104-block protected circle at the starter centre. Climate profile 4 and above
		// also pass that centre when building the mainland.
		Supplier<WildernessTerrainPlan> proposed = () -> {
			WildernessTerrainPlan.Builder protection = event.protection();
			protection.circle(starter.centerX(), starter.centerZ(), 104.0);
			return SurvivorShelterData.get(level).climateProfileVersion() >= 4
					? protection.buildMainland(level.getSeed(), starter.centerX(), starter.centerZ())
					: protection.buildMainland(level.getSeed());
		};
		// The first resolve argument allows fresh planning only after initial geometry and before
		// the world is initialized. The fallback tries stored data first and re-applies current
		// protection to it.
		WildernessTerrainPlan plan = event.locationPlanning()
				? terrainData.preview(proposed)
				: terrainData.resolve(
				event.initialGeometryComplete()
						&& !level.getServer().getWorldData().overworldData().isInitialized(),
				() -> {
					WildernessTerrainPlan candidate = terrainData.resolve(false, proposed);
					return candidate == null ? proposed.get() : candidate.withProtection(proposed.get());
				});
		if (plan == null) {
			return;
		}

		// Islands are planned against a river owner already bound to the new plan, so coast shape
		// and island placement agree.
		Supplier<List<OffshoreIsland>> islandPlan = () -> OffshoreIslandPlanner.plan(
				plan,
				RiverValleyDensity.find(random.router().depth()).withTerrain(plan));
		OffshoreIslandData islandData = OffshoreIslandData.get(level);
		List<OffshoreIsland> islands = event.locationPlanning()
				? islandData.preview(islandPlan)
				: islandData.resolve(
						event.initialGeometryComplete()
								&& !level.getServer().getWorldData().overworldData().isInitialized(),
						islandPlan);
		OffshoreIslandBiomes islandBiomes = OffshoreIslandBiomes.resolve(
				islands,
				level.registryAccess().lookupOrThrow(Registries.BIOME));
		// The router must be rebuilt before the sampler, because the sampler is made from the
		// configured router's climate functions.
		NoiseRouter configured = configure(random.router(), plan, islands, islandBiomes);
		islandBiomes.publishTo(generator);
		((RandomStateAccessor) random).megastart$setRouter(configured);
		((RandomStateAccessor) random).megastart$setSampler(new Climate.Sampler(
				configured.temperature(),
				configured.vegetation(),
				configured.continents(),
				configured.erosion(),
				configured.depth(),
				configured.ridges(),
				generator.generatorSettings().value().spawnTarget()));
		// Roads and diagnostics refresh only after the new router and sampler are in place.
		OwnedRoadTerrain.refreshAfterTerrainPlan(level);
		BiomeDispatchDiagnostics.published(level);
		// Previews log and stop here, so only persisted results report readiness.
		if (event.locationPlanning()) {
			MegaStart.LOGGER.info(
					"MAINLAND_PLAN candidate shapes={} islands={} persisted=false",
					plan.shapes().size(), islands.size());
			return;
		}
		MegaStart.LOGGER.info(
				"OFFSHORE_ISLANDS ready count={} persisted=true pregeneratedChunks=0",
				islands.size());
		plan.mainland().ifPresent(boundary -> MegaStart.LOGGER.info(
				"MAINLAND_TERRAIN ready vertices={} inventoryBounds=[{},{} -> {},{}] maxCoastReach={} seaLevel={} persisted=true pregeneratedChunks=0",
				boundary.vertices().size(), boundary.minX(), boundary.minZ(),
				boundary.maxX(), boundary.maxZ(), 768.0,
				63));
		MegaStart.LOGGER.info(
				"WILDERNESS_TERRAIN ready shapes={} indexedCells={} durationMs={} maxRise={} pregeneratedChunks=0",
				plan.shapes().size(), plan.indexedCells(),
				(System.nanoTime() - started) / 1_000_000L, WildernessRelief.MAX_RISE);
	}

	static NoiseRouter configure(
			NoiseRouter router,
			WildernessTerrainPlan plan) {
		return configure(router, plan, List.of(), OffshoreIslandBiomes.EMPTY);
	}

	/**
	 * Rebinds only river valley and starter terrain densities; every other density function is
	 * returned unchanged.
	 */
	static NoiseRouter configure(
			NoiseRouter router,
			WildernessTerrainPlan plan,
			List<OffshoreIsland> islands,
			OffshoreIslandBiomes biomes) {
		return router.mapAll(density -> {
			if (density instanceof RiverValleyDensity river) {
				return river.withTerrain(plan, islands, biomes);
			}
			if (density instanceof StarterTerrainDensity starter) {
				return starter.withFormations(plan);
			}
			return density;
		});
	}
}
