/*
 * Runs a server smoke test when the megastart.mainlandSmoke property is fresh or resume. On start
 * it checks that every terrain-plan shape sits inland and casts eight rays from the mainland's
 * centre. It records a height and water-level signature along them and preloads far-ocean and
 * first-coast chunks. Each tick after the deadline is ready, it checks that every column of the
 * ocean chunks has water under air with an ocean biome. It then writes the signature (fresh) or
 * compares it with the saved one (resume), releases the chunks and halts the server. The static
 * fields carry state from started to tick and stopping.
 */
package com.elneren.megastart.shelter;

import com.elneren.megacore.quest.api.AuthoredLocationChunkService;
import com.elneren.megacore.testing.SmokeActions;
import com.elneren.megacore.testing.SmokeDeadline;
import com.elneren.megacore.world.road.MainlandBoundary;
import com.elneren.megacore.world.road.WildernessTerrainData;
import com.elneren.megacore.world.road.WildernessTerrainPlan;
import com.elneren.megastart.MegaStart;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class MainlandWorldgenSmoke {
    /**
     * An empty value turns the whole test off, so register adds no listeners.
     */
    private static final String MODE = System.getProperty("megastart.mainlandSmoke", "");
    private static AuthoredLocationChunkService.PreloadHandle preload;
    private static SmokeDeadline deadline;
    private static Set<ChunkPos> oceanChunks;
    private static String signature;
    private static boolean complete;

    private MainlandWorldgenSmoke() {}

    public static void register() {
        if (MODE.isEmpty()) return;
        if (!MODE.equals("fresh") && !MODE.equals("resume")) throw new IllegalArgumentException("mainlandSmoke must be fresh/resume");
        NeoForge.EVENT_BUS.addListener(MainlandWorldgenSmoke::started);
        NeoForge.EVENT_BUS.addListener(MainlandWorldgenSmoke::tick);
        NeoForge.EVENT_BUS.addListener(MainlandWorldgenSmoke::stopping);
    }

    private static void started(ServerStartedEvent event) {
        ServerLevel level = event.getServer().overworld();
        // The finite mainland is read from the RiverValleyDensity found in the overworld's depth
        // router, and its coast must exist.
        RiverValleyDensity owner = RiverValleyDensity.find(level.getChunkSource().randomState().router().depth());
        if (owner == null || owner.coast() == null) throw new IllegalStateException("Missing finite mainland at first gameplay");
        // The planner supplier throws, so the run fails if resolving the saved plan would need to
        // plan the world again.
        WildernessTerrainPlan plan = WildernessTerrainData.get(level).resolve(false, () -> { throw new AssertionError("Smoke replanned world"); });
        int protectedPoints = 0;
        for (WildernessTerrainPlan.Shape shape : plan.shapes()) {
            // These loops test the four corners of each shape's segment box, widened by its
            // radius, so each shape adds 4 protected points that must all have coast weight 0.
            for (double x : new double[]{Math.min(shape.x1(), shape.x2()) - shape.radius(), Math.max(shape.x1(), shape.x2()) + shape.radius()}) {
                for (double z : new double[]{Math.min(shape.z1(), shape.z2()) - shape.radius(), Math.max(shape.z1(), shape.z2()) + shape.radius()}) {
                    if (owner.coast().weight(x, z) != 0) throw new IllegalStateException("Inventory footprint in ocean");
                    protectedPoints++;
                }
            }
        }
        MainlandBoundary hull = owner.coast().boundary();
        double cx = (hull.minX() + hull.maxX()) / 2;
        double cz = (hull.minZ() + hull.maxZ()) / 2;
        // The box diagonal plus 2048 puts every far point at least 2048 blocks from every point of
        // the hull's box, well past MAX_REACH. For example, a 1000 by 1000 box gives a ray length
        // of about 1414 + 2048 = 3462.
        double radius = Math.hypot(hull.maxX() - hull.minX(), hull.maxZ() - hull.minZ()) + 2048;
        LinkedHashSet<ChunkPos> requested = new LinkedHashSet<>();
        oceanChunks = new LinkedHashSet<>();
        // The signature starts with the seed and hull vertices, and then gets one line per ray
        // sample.
        StringBuilder evidence = new StringBuilder().append(plan.seed()).append('\n').append(hull.vertices()).append('\n');
        // The eight rays are 45 degrees apart, starting along +X.
        for (int direction = 0; direction < 8; direction++) {
            double angle = direction * Math.PI / 4;
            double dx = Math.cos(angle);
            double dz = Math.sin(angle);
            int farX = (int) Math.round(cx + dx * radius);
            int farZ = (int) Math.round(cz + dz * radius);
            ChunkPos far = new ChunkPos(new BlockPos(farX, MainlandCoast.SEA_LEVEL, farZ));
            oceanChunks.add(far);
            requested.add(far);
            // Only resume adds each far chunk's east neighbour, so after a restart it also checks
            // ocean chunks that the fresh run did not request.
            if (MODE.equals("resume")) {
                ChunkPos neighbor = new ChunkPos(far.x + 1, far.z);
                oceanChunks.add(neighbor);
                requested.add(neighbor);
            }
            boolean coastFound = false;
            // Samples fall every 16 blocks from the centre. Heights go in as hex strings so the
            // fresh and resume signatures compare bit for bit.
            for (int distance = 0; distance < radius; distance += 16) {
                int x = (int) Math.round(cx + dx * distance);
                int z = (int) Math.round(cz + dz * distance);
                double weight = owner.oceanWeight(x, z);
                double height = owner.height(new DensityFunction.SinglePointContext(x, 80, z));
                evidence.append(x).append(',').append(z).append(',').append(Double.toHexString(height)).append(',').append(owner.waterLevel(x, z)).append('\n');
                // The first sample with positive ocean weight below sea level marks the coast. Its
                // chunk and east neighbour are preloaded but not water-checked, since they are not
                // in oceanChunks.
                if (!coastFound && weight > 0 && height < MainlandCoast.SEA_LEVEL) {
                    ChunkPos chunk = new ChunkPos(new BlockPos(x, MainlandCoast.SEA_LEVEL, z));
                    requested.add(chunk);
                    requested.add(new ChunkPos(chunk.x + 1, chunk.z));
                    coastFound = true;
                }
            }
            if (!coastFound) throw new IllegalStateException("Missing coast in direction " + direction);
        }
        signature = evidence.toString();
        SmokeActions.prepareWorld(event.getServer());
        deadline = new SmokeDeadline("finite mainland ocean", event.getServer().getTickCount(), 6000);
        // The LinkedHashSet keeps request order and drops repeated chunks, so requested.size()
        // counts distinct chunks.
        preload = AuthoredLocationChunkService.preload(level, List.copyOf(requested));
        MegaStart.LOGGER.info("MAINLAND_SMOKE requested={} oceanChunks={} protectedFootprintPoints={} mode={}", requested.size(), oceanChunks.size(), protectedPoints, MODE);
    }

    private static void tick(ServerTickEvent.Post event) {
        // complete stops a second pass during shutdown, and a null preload means started has not
        // run yet.
        if (complete || preload == null || !deadline.ready(preload.future().isDone(), event.getServer().getTickCount())) return;
        ServerLevel level = event.getServer().overworld();
        List<LevelChunk> chunks = preload.future().join();
        if (chunks.size() != preload.chunks().size()) throw new IllegalStateException("Missing mainland smoke chunks");
        int waterColumns = 0;
        for (LevelChunk chunk : chunks) {
            // Only far-ocean chunks are checked; the coast chunks were only loaded.
            if (!oceanChunks.contains(chunk.getPos())) continue;
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                // Each column must have water at y 62 and air at y 63, so each checked chunk adds
                // 256 to waterColumns.
                BlockPos sea = new BlockPos(chunk.getPos().getMinBlockX() + x, MainlandCoast.SEA_LEVEL - 1, chunk.getPos().getMinBlockZ() + z);
                if (!chunk.getBlockState(sea).is(Blocks.WATER) || !chunk.getBlockState(sea.above()).isAir())
                    throw new IllegalStateException("Ocean surface is not water/air at " + sea + ": " + chunk.getBlockState(sea));
                if (!level.getBiome(sea).is(BiomeTags.IS_OCEAN))
                    throw new IllegalStateException("Ocean has land biome at " + sea);
                waterColumns++;
            }
        }
        Path record = event.getServer().getWorldPath(LevelResource.ROOT).resolve("mainland-smoke-signature.txt");
        try {
            // CREATE_NEW makes a fresh run fail if a signature file already exists. A resume run
            // fails if the file is missing or differs, because the IOException is rethrown as a
            // verification failure.
            if (MODE.equals("fresh")) Files.writeString(record, signature, StandardOpenOption.CREATE_NEW);
            else if (!Files.readString(record).equals(signature)) throw new IllegalStateException("Restart changed frozen terrain");
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot verify mainland persistence", failure);
        }
        // complete is set before halting so the stopping listener accepts the shutdown.
        complete = true;
        AuthoredLocationChunkService.release(level, preload);
        MegaStart.LOGGER.info("MAINLAND_SMOKE PASS mode={} actualWaterColumns={} loadedChunks={} frozenTerrainMatch=true", MODE, waterColumns, chunks.size());
        event.getServer().halt(false);
    }

    private static void stopping(ServerStoppingEvent event) {
        // Any server stop before tick accepts the run fails the smoke test.
        if (!complete) throw new IllegalStateException("MAINLAND_SMOKE stopped before acceptance");
        MegaStart.LOGGER.info("MAINLAND_SMOKE STOP_PASS");
    }
}
