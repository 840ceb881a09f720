/*
 * Runs an opt-in worldgen smoke check for roadside CCC sites. At server start it takes the four
 * sites nearest world spawn for each encounter kind and asks for every chunk under their padded
 * clearings. Then it starts a 6000-tick deadline. Each post-tick it waits until that deadline
 * reports ready and checks each site once: a single native piece matching the planned bounds, a
 * paved road, clear shoulders, a non-empty footprint, and the expected resident. Failures are
 * gathered into one exception, and a full pass halts the server. The static fields carry state
 * from the start listener to the tick listener.
 */
package com.elneren.megabic.ccc;

import com.elneren.megacore.quest.api.AuthoredLocationChunkService;
import com.elneren.megacore.testing.SmokeActions;
import com.elneren.megacore.testing.SmokeDeadline;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

final class CccWorldgenSmoke {
    private static List<CccEncounterPlan.Site> sites;
    private static AuthoredLocationChunkService.PreloadHandle preload;
    private static SmokeDeadline deadline;
    /**
     * Set once the check has run, so later ticks do nothing while the listener stays registered.
     */
    private static boolean complete;

    static void register() {
        // Boolean.getBoolean reads a JVM system property, so neither listener is registered unless
        // it is set to true.
        if (!Boolean.getBoolean("megabic.cccWorldgenSmoke")) return;
        NeoForge.EVENT_BUS.addListener(CccWorldgenSmoke::started);
        NeoForge.EVENT_BUS.addListener(CccWorldgenSmoke::tick);
    }

    private static void started(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        SmokeActions.prepareWorld(server);
        CccEncounterPlan plan = CccEncounterPlan.get(level.getChunkSource().randomState());
        if (plan == null) throw new IllegalStateException("SETUP_ERROR: CCC plan absent");
        ArrayList<CccEncounterPlan.Site> selected = new ArrayList<>();
        for (String kind : CccEncounterPlan.KINDS) {
            // Sites are ranked by the squared distance from their road point to world spawn.
            // Exactly four are needed per kind, and fewer fails setup for that kind.
            List<CccEncounterPlan.Site> candidates = plan.sites().stream()
                    .filter(s -> s.kind().equals(kind))
                    .sorted(Comparator.comparingDouble(s -> s.road().distSqr(level.getSharedSpawnPos()))).limit(4).toList();
            if (candidates.size() != 4) throw new IllegalStateException("SCENARIO_FAILURE: sparse CCC type " + kind + ": " + candidates.size());
            selected.addAll(candidates);
        }
        sites = List.copyOf(selected);
        // A linked set drops chunks shared by neighbouring sites and keeps the request order.
        LinkedHashSet<ChunkPos> chunks = new LinkedHashSet<>();
        for (CccEncounterPlan.Site site : sites) {
            CccEncounterPlan.Box box = site.clearing().inflate(2);
            // Shifting right by 4 turns block coordinates into chunk coordinates and floors
            // negatives. For example, block x from 28 to 42 covers chunks 1 to 2, and block x -1
            // gives chunk -1.
            for (int x = box.minX() >> 4; x <= box.maxX() >> 4; x++)
                for (int z = box.minZ() >> 4; z <= box.maxZ() >> 4; z++) chunks.add(new ChunkPos(x, z));
        }
        preload = AuthoredLocationChunkService.preload(level, List.copyOf(chunks));
        // The deadline is given a label, the current tick and a 6000-tick span; each tick asks it
        // whether the preload is done.
        deadline = new SmokeDeadline("CCC native roadside chunks", server.getTickCount(), 6_000L);
        LogUtils.getLogger().info("CCC_WORLDGEN_SMOKE requested={} sites={} totalPrepared={}",
                chunks.size(), sites.size(), plan.sites().size());
    }

    private static void tick(ServerTickEvent.Post event) {
        // Returns until started has set up the preload and the deadline reports ready.
        if (complete || preload == null
                || !deadline.ready(preload.future().isDone(), event.getServer().getTickCount())) return;
        // Any difference between the loaded chunks and the requested chunks fails the whole run
        // before sites are inspected.
        if (preload.future().join().size() != preload.chunks().size()) {
            throw new IllegalStateException("SCENARIO_FAILURE: missing CCC smoke chunks");
        }
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(ResourceLocation.parse("megabic:ccc/roadside"));
        int forests = 0, traders = 0;
        ArrayList<String> failures = new ArrayList<>();
        for (CccEncounterPlan.Site site : sites) {
            // Each site has its own try, so one failing site is recorded without hiding failures
            // at the others.
            try {
            // getChunkNow gives null for a chunk that is not loaded, which is reported the same
            // way as a missing structure start.
            LevelChunk chunk = level.getChunkSource().getChunkNow(site.origin().getX() >> 4, site.origin().getZ() >> 4);
            StructureStart start = chunk == null ? null : chunk.getStartForStructure(structure);
            if (start == null || !start.isValid() || start.getPieces().size() != 1
                    || !start.getPieces().getFirst().getBoundingBox().equals(site.bounds())) {
                throw new IllegalStateException("SCENARIO_FAILURE: missing/different native CCC piece at " + site);
            }
            boolean paved = false;
            // Any dirt path, coarse dirt or gravel block in the 5x5x5 cube around the road point
            // counts as paving.
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) for (int dy = -2; dy <= 2; dy++) {
                BlockState state = level.getBlockState(site.road().offset(dx, dy, dz));
                paved |= state.is(Blocks.DIRT_PATH) || state.is(Blocks.COARSE_DIRT) || state.is(Blocks.GRAVEL);
            }
            if (!paved) throw new IllegalStateException("SCENARIO_FAILURE: CCC faces a road that was not paved: " + site);
            // The unit +Z vector is rotated by the site rotation. Shoulders are probed 2 and 3
            // blocks the opposite way, so an unrotated site probes road z-2 and z-3.
            BlockPos facing = new BlockPos(0, 0, 1).rotate(site.rotation());
            for (int n = 2; n <= 3; n++) {
                int x = site.road().getX() - facing.getX() * n, z = site.road().getZ() - facing.getZ() * n;
                // The heightmap gives the first y above the top blocking block, so y-1 is the
                // surface. That surface must lie within 2 of the road y, and feet and head need no
                // collision shape or fluid.
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos feet = new BlockPos(x, y, z), head = feet.above();
                if (Math.abs(y - 1 - site.road().getY()) > 2 || !level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                        || !level.getBlockState(head).getCollisionShape(level, head).isEmpty()
                        || !level.getFluidState(feet).isEmpty() || !level.getFluidState(head).isEmpty()) {
                    throw new IllegalStateException("SCENARIO_FAILURE: obstructed CCC shoulder at " + x + "," + z + " y=" + y);
                }
            }
            BoundingBox box = site.bounds();
            int authoredBlocks = 0;
            // The bottom layer of the bounds is skipped, so only blocks above the base count
            // toward the footprint.
            for (int x = box.minX(); x <= box.maxX(); x++) for (int z = box.minZ(); z <= box.maxZ(); z++) for (int y = box.minY() + 1; y <= box.maxY(); y++) {
                if (!level.getBlockState(new BlockPos(x, y, z)).isAir()) authoredBlocks++;
            }
            // At least 12 non-air blocks must stand in the footprint.
            if (authoredBlocks < 12) throw new IllegalStateException("SCENARIO_FAILURE: empty CCC footprint " + site);
            if (level.getBiome(site.origin()).is(BiomeTags.IS_FOREST)) forests++;
            if (site.kind().equals("trader_camp")) {
                // Exactly one wandering trader tagged camping_trader must be within 24 blocks of
                // the site bounds.
                List<WanderingTrader> residents = level.getEntitiesOfClass(WanderingTrader.class,
                        AABB.of(box).inflate(24.0), e -> e.getTags().contains("camping_trader"));
                if (residents.size() != 1) throw new IllegalStateException("SCENARIO_FAILURE: expected one camp trader at " + site + ", got " + residents.size());
                traders++;
            }
            if (site.kind().equals("clown_caravan")) {
                List<Mob> residents = level.getEntitiesOfClass(Mob.class,
                        AABB.of(box).inflate(24.0), e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())
                                .equals(ResourceLocation.parse("born_in_chaos_v1:zombie_clown_not_despawn")));
                // The clown kind needs exactly one mob of the named type within 24 blocks, and it
                // must be flagged persistent.
                if (residents.size() != 1 || !residents.getFirst().isPersistenceRequired()) {
                    throw new IllegalStateException("SCENARIO_FAILURE: expected one persistent native clown at " + site);
                }
            }
            LogUtils.getLogger().info("CCC_WORLDGEN_SMOKE site={} origin={} actualRoad={} blocks={} PASS",
                    site.kind(), site.origin(), site.road(), authoredBlocks);
            } catch (IllegalStateException failure) {
                failures.add(failure.getMessage());
            }
        }
        // The flag is set and the chunks are released before any failure is thrown, so a failing
        // run neither repeats nor keeps its preload.
        complete = true;
        AuthoredLocationChunkService.release(level, preload);
        if (!failures.isEmpty()) throw new IllegalStateException(String.join("; ", failures));
        LogUtils.getLogger().info("CCC_WORLDGEN_SMOKE PASS sites={} traders={} forestSites={}; native FULL chunks, paved roads and clear shoulders",
                sites.size(), traders, forests);
        // The server halts only on a full pass; on failure the exception above is thrown instead.
        server.halt(false);
    }
}
