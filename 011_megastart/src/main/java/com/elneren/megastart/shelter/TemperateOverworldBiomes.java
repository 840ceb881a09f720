/*
 * Replaces the Overworld's multi-noise biome choices with a small fixed palette once a biome
 * source has been armed or installed, and returns null wherever vanilla should keep its own pick.
 * prepareForServer arms a global flag for brand-new worlds. installForOverworld checks the
 * generator and its density owners, then records the exact source instance with its climate
 * profile version. configureStarterLandRegion may attach a starter region to an installed source.
 * resolve then maps each quart sample through coast, cave, starter-region, river and climate-zone
 * checks, and falls back by profile version. The shared state is two identity maps, a weak palette
 * cache and a volatile flag; clearInstalledSources resets all of it except the palette cache.
 */
package com.elneren.megastart.shelter;

import com.elneren.megastart.MegaStart;
import com.elneren.megastart.api.OffshoreIsland;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

public final class TemperateOverworldBiomes {
	/**
	 * Highest profile accepted. resolve also uses it for a source that is not yet recorded while
	 * the early new-world flag is on.
	 */
	static final int CLIMATE_PROFILE_VERSION = 5;
	private static final int FIRST_SUPPORTED_CLIMATE_PROFILE_VERSION = 1;

	// Thresholds of the temperate land signal, in quantized climate units.
	private static final long PLAINS_MAX_SIGNAL = -1_800;
	private static final long FOREST_MIN_SIGNAL = 2_200;

	// Track only exact active source instances so loading or measuring another
	// world never changes this world's land climate.
	private static final Map<MultiNoiseBiomeSource, Integer> ACTIVE_SOURCES =
			Collections.synchronizedMap(new IdentityHashMap<>());
	/**
	 * One palette per source, built lazily. The keys are weak, so an entry can go once its source
	 * is unreachable. clearInstalledSources leaves this cache alone.
	 */
	private static final Map<MultiNoiseBiomeSource, Palette> PALETTES =
			Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Filled only for sources already in ACTIVE_SOURCES, and only for terrain profiles 11 and
	 * above.
	 */
	private static final Map<MultiNoiseBiomeSource, StarterLandRegion> STARTER_LAND_REGIONS =
			Collections.synchronizedMap(new IdentityHashMap<>());
	/**
	 * Lets resolve remap biomes before installForOverworld has recorded any source, but only on a
	 * world whose Overworld data is not yet initialized.
	 */
	private static volatile boolean earlyNewWorldClimateActive;

	private TemperateOverworldBiomes() {
	}

	/**
	 * True only for the Overworld when its current biome source instance was installed with
	 * profile 4 or higher. An unrecorded source counts as profile 0 and so fails the check.
	 */
	public static boolean usesMainlandClimate(ServerLevel level) {
		return Level.OVERWORLD.equals(level.dimension())
				&& level.getChunkSource().getGenerator().getBiomeSource() instanceof MultiNoiseBiomeSource source
				&& ACTIVE_SOURCES.getOrDefault(source, 0) >= 4;
	}

	/**
	 * Inclusive range 1 to 5. For example, 0 and 6 are both rejected.
	 */
	static boolean supportsClimateProfile(int version) {
		return version >= FIRST_SUPPORTED_CLIMATE_PROFILE_VERSION
				&& version <= CLIMATE_PROFILE_VERSION;
	}

	public static void prepareForServer(MinecraftServer server) {
		// A new world resolves the current climate profile before any source is installed.
		earlyNewWorldClimateActive = !server.getWorldData().overworldData().isInitialized();
		if (earlyNewWorldClimateActive) {
			MegaStart.LOGGER.info("Armed global temperate Overworld climate before initial chunk generation: profile={}",
					CLIMATE_PROFILE_VERSION);
		}
	}

	/**
	 * The dimension, profile, generator and preset checks log and return false. The density-owner
	 * checks for profiles 2 and 3 throw instead. The source is recorded only after every check
	 * passes and the palette builds, and installing again replaces the stored version.
	 */
	public static boolean installForOverworld(ServerLevel level, int climateProfileVersion) {
		if (!Level.OVERWORLD.equals(level.dimension())) {
			return false;
		}
		if (!supportsClimateProfile(climateProfileVersion)) {
			MegaStart.LOGGER.error("Temperate Overworld climate was not installed: unsupported climate profile {}",
					climateProfileVersion);
			return false;
		}
		if (!(level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator generator)) {
			MegaStart.LOGGER.error("Temperate Overworld climate was not installed: generator {} is not noise-based",
					level.getChunkSource().getGenerator().getClass().getName());
			return false;
		}
		if (!(generator.getBiomeSource() instanceof MultiNoiseBiomeSource source)
				|| !source.stable(MultiNoiseBiomeSourceParameterLists.OVERWORLD)) {
			MegaStart.LOGGER.error("Temperate Overworld climate was not installed: biome source {} is not the vanilla Overworld multi-noise preset",
					generator.getBiomeSource().getClass().getName());
			return false;
		}
		if (climateProfileVersion >= 2 && !GentleTerrainDensity.owns(
				level.getChunkSource().randomState().router().finalDensity())) {
			throw new IllegalStateException(
					"Gentle Overworld climate requires the shipped MegaStart noise settings before chunk generation");
		}
		if (climateProfileVersion >= 3
				&& RiverValleyDensity.find(level.getChunkSource().randomState().router().depth()) == null) {
			throw new IllegalStateException(
					"River climate requires the serialized river valley owner before chunk generation");
		}
		// Building the palette now turns a missing required biome into a false return here,
		// instead of an exception during chunk generation.
		try {
			palette(source);
		} catch (IllegalStateException exception) {
			MegaStart.LOGGER.error("Temperate Overworld palette is incomplete", exception);
			return false;
		}

		ACTIVE_SOURCES.put(source, climateProfileVersion);
		MegaStart.LOGGER.info(
				"Installed global temperate Overworld climate: profile={} land=plains,forest,birch_forest water={} caves=vanilla",
				climateProfileVersion, climateProfileVersion >= 2 ? "gentle_river" : "river,ocean,deep_ocean");
		return true;
	}

	public static void clearInstalledSources() {
		ACTIVE_SOURCES.clear();
		STARTER_LAND_REGIONS.clear();
		earlyNewWorldClimateActive = false;
	}

	/**
	 * Returns false unless the source is the vanilla preset and already installed, so
	 * installForOverworld must come first. A later call for the same source replaces its region.
	 */
	static boolean configureStarterLandRegion(MultiNoiseBiomeSource source, double centerX, double centerZ,
			int terrainProfileVersion, long terrainSeed, double edgeWarpBlocks, double frontDistanceScale) {
		if (!source.stable(MultiNoiseBiomeSourceParameterLists.OVERWORLD)
				|| !ACTIVE_SOURCES.containsKey(source)) {
			return false;
		}
		if (terrainProfileVersion < 11) {
			// Terrain profiles before 11 carry no starter land region.
			STARTER_LAND_REGIONS.remove(source);
			return true;
		}
		STARTER_LAND_REGIONS.put(source, new StarterLandRegion(
				centerX, centerZ, terrainProfileVersion, terrainSeed, edgeWarpBlocks, frontDistanceScale));
		return true;
	}

	/**
	 * Null tells the caller to keep the vanilla biome. Checks run in a fixed order: coast and
	 * islands, preserved caves, starter land, profile 3+ rivers and zones, the profile 2 water
	 * estimate, then the profile 1 tag remap.
	 */
	@Nullable
	public static Holder<Biome> resolve(MultiNoiseBiomeSource source, int quartX, int quartY, int quartZ,
			Climate.Sampler sampler) {
		// Unwraps to the owning source so the identity-keyed maps find the installed instance.
		if (source instanceof ClimateSourceIdentity identity) {
			source = identity.megastart$climateOwner();
		}
		// Proceeds when the source is installed or the early flag is set, and in both cases only
		// for the vanilla Overworld preset.
		if ((!earlyNewWorldClimateActive && !ACTIVE_SOURCES.containsKey(source))
				|| !source.stable(MultiNoiseBiomeSourceParameterLists.OVERWORLD)) {
			return null;
		}

		Climate.TargetPoint target = sampler.sample(quartX, quartY, quartZ);
		// An unrecorded source that reaches this line under the early flag is treated as the
		// current profile.
		int profile = ACTIVE_SOURCES.getOrDefault(source, earlyNewWorldClimateActive ? CLIMATE_PROFILE_VERSION : 0);
		Holder<Biome> original = source.getNoiseBiome(target);
		RiverValleyDensity terrain = RiverValleyDensity.find(sampler.depth());
		// Climate zones apply only from profile 4, and only when the sampler's depth function
		// holds a river valley owner.
		MainlandClimate climate = profile >= 4 && terrain != null ? terrain.climate() : null;
		// Coast logic runs at block Y 48 and above (quartY 12 gives 12*4 = 48) in every case.
		// Below that it runs only if vanilla did not pick a preserved cave.
		if (terrain != null && terrain.coast() != null && (quartY * 4 >= 48 || !isPreservedCave(original))) {
			DensityFunction.SinglePointContext point = new DensityFunction.SinglePointContext(
					quartX * 4, quartY * 4, quartZ * 4);
			OffshoreIsland island = terrain.islandAt(point.blockX(), point.blockZ());
			// An island biome applies only where the terrain stands at or above height 62. Lower
			// island points fall through to the ocean weighting.
			if (island != null && terrain.height(point) >= 62.0) {
				return terrain.islandBiome(island);
			}
			double ocean = terrain.oceanWeight(point.blockX(), point.blockZ());
			if (ocean > 0.0) {
				double height = terrain.height(point);
				Palette coastPalette = palette(source);
				// Height bands: below 53 is deep ocean, 53 up to below 62 is ocean, 62 through 66
				// is beach. Above 66 falls through to land logic, so a height of 57 gives ocean.
				if (height < 62.0) {
					return height < 53.0
							? coastPalette.deepOcean()
							: coastPalette.ocean();
				}
				if (height <= 66.0) {
					// Shore just above the water becomes beach, snowy where the climate is frozen.
					return climate != null && climate.frozen(point.blockX(), point.blockZ(), profile)
							? coastPalette.snowyBeach() : coastPalette.beach();
				}
			}
		}
		// Lush caves, dripstone caves and deep dark survive every remap that comes after this
		// point.
		if (isPreservedCave(original)) {
			return original;
		}

		Palette palette = palette(source);
		StarterLandRegion starterLand = STARTER_LAND_REGIONS.get(source);
		// The starter region overrides rivers and climate zones and picks only from the temperate
		// signal.
		if (starterLand != null && starterLand.owns(quartX, quartZ)) {
			return palette.land(selectLandBiome(
					target.temperature(), target.humidity(), target.weirdness()));
		}
		if (profile >= 3) {
			// Install requires this owner for profile 3, so a missing owner here throws rather
			// than returning a guessed biome.
			RiverValleyDensity owner = RiverValleyDensity.find(sampler.depth());
			if (owner == null) {
				throw new IllegalStateException("Missing river valley climate owner");
			}
			DensityFunction.SinglePointContext point = new DensityFunction.SinglePointContext(
					quartX * 4, quartY * 4, quartZ * 4);
			ConnectedRiverNetwork.Sample river = owner.network().sample(point.blockX(), point.blockZ());
			// Under water means at or below one block beneath the river's water level. With
			// waterLevel 63, a height of 62 or less is river.
			if (owner.height(point) <= river.waterLevel() - 1) {
				return climate != null && climate.frozen(point.blockX(), point.blockZ(), profile)
						? palette.frozenRiver() : palette.river();
			}

			if (climate != null) {
				// Zones not listed here fall through to the valley and land choice below.
				switch (climate.zone(point.blockX(), point.blockZ(), profile)) {
					case WINTER -> {
						// Plains land turns to snowy plains, wooded land to snowy taiga.
						return selectLandBiome(target.temperature(), target.humidity(), target.weirdness())
								== LandBiome.PLAINS
										? palette.snowyPlains() : palette.snowyTaiga();
					}
					case NORTH_TRANSITION -> {
						return palette.taiga();
					}
					case SOUTH_TRANSITION -> {
						return palette.savanna();
					}
					case DESERT -> {
						return palette.desert();
					}
					default -> {
					}
				}
			}

			if (river.valley()) {
				// Strongly characterised valleys are forested, the rest stay open plains.
				if (Math.abs(river.character()) > 0.35) {
					return palette.forest();
				}
				return palette.plains();
			}
			return palette.land(selectLandBiome(target.temperature(), target.humidity(), target.weirdness()));
		}
		// Profile 2 has no river network, so it uses the estimated surface height in place of real
		// terrain.
		if (profile >= 2) {
			return gentleSurfaceHasWater(target, quartY) ? palette.river()
					: palette.land(selectLandBiome(target.temperature(), target.humidity(), target.weirdness()));
		}
		// Profile 1 only remaps vanilla's own water and beach picks. Deep ocean is tested first
		// because vanilla deep oceans also carry the ocean tag.
		if (original.is(BiomeTags.IS_DEEP_OCEAN)) {
			return palette.deepOcean();
		}
		if (original.is(BiomeTags.IS_OCEAN)) {
			return palette.ocean();
		}
		if (original.is(BiomeTags.IS_RIVER)) {
			return palette.river();
		}
		if (original.is(BiomeTags.IS_BEACH)) {
			return palette.beach();
		}
		return palette.land(selectLandBiome(target.temperature(), target.humidity(), target.weirdness()));
	}

	/**
	 * Example: at quartY 16 (block Y 64), an unquantized depth of -0.02 gives 64 - 2.56 = 61.44,
	 * which counts as water. A depth of 0.05 gives 70.4, which counts as dry.
	 */
	static boolean gentleSurfaceHasWater(Climate.TargetPoint target, int quartY) {
		// Estimates the surface height from the sampled depth and treats anything
		// at or below 62 as water.
		double surface = quartY * 4.0 + Climate.unquantizeCoord(target.depth()) * 128.0;
		return surface <= 62.0;
	}

	/**
	 * Integer division truncates toward zero. Example: humidity -2000, weirdness 500 and
	 * temperature 1000 give -2000 + 100 - 100 = -2000, below -1800, so plains. Humidity 2500 and
	 * temperature -500 give 2550, above 2200, so forest.
	 */
	static LandBiome selectLandBiome(long temperature, long humidity, long weirdness) {
		// Humidity dominates; weirdness and temperature only nudge the signal.
		long temperateSignal = humidity + weirdness / 5L - temperature / 10L;
		if (temperateSignal < PLAINS_MAX_SIGNAL) {
			return LandBiome.PLAINS;
		}
		if (temperateSignal > FOREST_MIN_SIGNAL) {
			return LandBiome.FOREST;
		}
		return LandBiome.BIRCH_FOREST;
	}

	private static boolean isPreservedCave(Holder<Biome> biome) {
		return biome.is(Biomes.LUSH_CAVES)
				|| biome.is(Biomes.DRIPSTONE_CAVES)
				|| biome.is(Biomes.DEEP_DARK);
	}

	/**
	 * The lock is held so concurrent callers build at most one palette per source. If
	 * createPalette throws, nothing is cached and the next call tries again.
	 */
	private static Palette palette(MultiNoiseBiomeSource source) {
		synchronized (PALETTES) {
			return PALETTES.computeIfAbsent(source, TemperateOverworldBiomes::createPalette);
		}
	}

	/**
	 * All fourteen biomes must appear among the source's possible biomes, and any one missing
	 * aborts the whole palette.
	 */
	private static Palette createPalette(MultiNoiseBiomeSource source) {
		Set<Holder<Biome>> possible = source.possibleBiomes();
		return new Palette(
				required(possible, Biomes.PLAINS),
				required(possible, Biomes.FOREST),
				required(possible, Biomes.BIRCH_FOREST),
				required(possible, Biomes.RIVER),
				required(possible, Biomes.OCEAN),
				required(possible, Biomes.DEEP_OCEAN),
				required(possible, Biomes.BEACH),
				required(possible, Biomes.SNOWY_PLAINS),
				required(possible, Biomes.SNOWY_TAIGA),
				required(possible, Biomes.TAIGA),
				required(possible, Biomes.SAVANNA),
				required(possible, Biomes.DESERT),
				required(possible, Biomes.FROZEN_RIVER),
				required(possible, Biomes.SNOWY_BEACH));
	}

	private static Holder<Biome> required(Set<Holder<Biome>> possible, ResourceKey<Biome> key) {
		return possible.stream()
				.filter(holder -> holder.is(key))
				.findFirst()
				.orElseThrow(() -> new IllegalStateException("Missing required biome " + key.location()));
	}

	enum LandBiome {
		PLAINS,
		FOREST,
		BIRCH_FOREST
	}

	/**
	 * Inputs for StarterTerrainProfile, captured from configureStarterLandRegion for one source.
	 */
	private record StarterLandRegion(
			double centerX,
			double centerZ,
			int terrainProfileVersion,
			long terrainSeed,
			double edgeWarpBlocks,
			double frontDistanceScale) {
		boolean owns(int quartX, int quartZ) {
			// Uses the block at the centre of the 4-block quart cell. For example, quartX -3 gives
			// -12 + 2 = -10.
			int blockX = quartX * 4 + 2;
			int blockZ = quartZ * 4 + 2;
			return StarterTerrainProfile.ownsStarterLandBiomeAt(
					blockX, blockZ, centerX, centerZ, terrainProfileVersion, terrainSeed,
					edgeWarpBlocks, frontDistanceScale);
		}
	}

	/**
	 * The holders come from the owning source's possible biomes, so each one is that source's own
	 * instance.
	 */
	private record Palette(
			Holder<Biome> plains,
			Holder<Biome> forest,
			Holder<Biome> birchForest,
			Holder<Biome> river,
			Holder<Biome> ocean,
			Holder<Biome> deepOcean,
			Holder<Biome> beach,
			Holder<Biome> snowyPlains,
			Holder<Biome> snowyTaiga,
			Holder<Biome> taiga,
			Holder<Biome> savanna,
			Holder<Biome> desert,
			Holder<Biome> frozenRiver,
			Holder<Biome> snowyBeach) {
		Holder<Biome> land(LandBiome biome) {
			return switch (biome) {
				case PLAINS -> plains;
				case FOREST -> forest;
				case BIRCH_FOREST -> birchForest;
			};
		}
	}
}
