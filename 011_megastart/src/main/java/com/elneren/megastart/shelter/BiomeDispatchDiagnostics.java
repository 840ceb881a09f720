/*
 * Compares the biome that TemperateOverworldBiomes.resolve expects at a few fixed points with the
 * biome the level's multi-noise source actually returns, and logs one line per point. published
 * takes the mainland boundary and the island list from the RiverValleyDensity found in the
 * sampler's depth function. It probes three points on the mainland's north–south center line and
 * then the center of each island. Matches are logged at info and mismatches at error; nothing is
 * written to the world.
 */
package com.elneren.megastart.shelter;

import com.elneren.megacore.world.road.MainlandBoundary;
import com.elneren.megastart.MegaStart;
import com.elneren.megastart.api.OffshoreIsland;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;

/** Logs the expected and actual biome at fixed terrain probes. */
final class BiomeDispatchDiagnostics {
    private BiomeDispatchDiagnostics() {
    }

    static void published(ServerLevel level) {
        // Levels whose biome source is not multi-noise are skipped silently.
        if (!(level.getChunkSource().getGenerator().getBiomeSource() instanceof MultiNoiseBiomeSource source)) {
            return;
        }
        Climate.Sampler sampler = level.getChunkSource().randomState().sampler();
        RiverValleyDensity base = RiverValleyDensity.find(sampler.depth());
        // Without a river-valley density that carries a coast, there is no boundary to place
        // probes on, so nothing is logged.
        if (base == null || base.coast() == null) {
            return;
        }

        MainlandBoundary boundary = base.coast().boundary();
        int centerX = (int) ((boundary.minX() + boundary.maxX()) / 2.0);
        // Example: minZ -1000 and maxZ 3000 give centerZ 1000, a north probe at 1000 + (-2000 ×
        // 0.8) = -600 and a south probe at 1000 + 2000 × 0.8 = 2600.
        int centerZ = (int) ((boundary.minZ() + boundary.maxZ()) / 2.0);
        // Probes 80% of the way from the center toward the north and south edges.
        probe(level, source, "mainland:north", centerX, (int) (centerZ + (boundary.minZ() - centerZ) * 0.8));
        probe(level, source, "mainland:center", centerX, centerZ);
        probe(level, source, "mainland:south", centerX, (int) (centerZ + (boundary.maxZ() - centerZ) * 0.8));
        for (OffshoreIsland island : base.islands()) {
            probe(level, source, island.id().toString(), island.center().getX(), island.center().getZ());
        }
    }

    private static void probe(ServerLevel level, MultiNoiseBiomeSource source, String site, int x, int z) {
        Climate.Sampler sampler = level.getChunkSource().randomState().sampler();
        // Block coordinates are shifted right by 2 into 4-block biome cells; cell y 20 is block y
        // 80, which is the height shown in the log.
        Holder<Biome> expected = TemperateOverworldBiomes.resolve(source, x >> 2, 20, z >> 2, sampler);
        Holder<Biome> actual = source.getNoiseBiome(x >> 2, 20, z >> 2, sampler);
        // A null expected biome counts as a match and is logged as "native".
        boolean match = expected == null || expected == actual;
        // (x >> 2) << 2 logs the corner block of the 4-block cell that was sampled; for example, x
        // = -5 is logged as -8.
        Object[] args = new Object[]{
                level.getSeed(),
                level.dimension().location(),
                SurvivorShelterData.get(level).climateProfileVersion(),
                site,
                (x >> 2) << 2,
                (z >> 2) << 2,
                expected == null ? "native" : expected.unwrapKey().orElseThrow().location(),
                actual.unwrapKey().orElseThrow().location(),
                match
        };
        if (match) {
            MegaStart.LOGGER.info("BIOME_DISPATCH seed={} dimension={} profile={} site={} block=[{},80,{}] expected={} actual={} match={} (sampler probe; saved chunks unchanged)", args);
        } else {
            MegaStart.LOGGER.error("BIOME_DISPATCH seed={} dimension={} profile={} site={} block=[{},80,{}] expected={} actual={} match={} (sampler probe; saved chunks unchanged)", args);
        }
    }
}
