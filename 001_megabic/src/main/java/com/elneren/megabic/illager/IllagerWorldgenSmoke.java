/*
 * Runs an opt-in worldgen smoke scenario: when the server starts it gathers the merchant smoke
 * chunks plus the planned chunks of every Illager landmark, asks for those landmarks to be
 * generated, and starts one chunk preload. Server ticks then wait until the deadline lets the
 * check run. Each landmark's native structure start, its building blocks and its single authority
 * record are checked, the merchant smoke is verified, and the server is halted. The static fields
 * carry the preload handle and deadline from the start handler to the tick handler. The complete
 * flag stops any further checks after a pass.
 */
package com.elneren.megabic.illager;

import com.elneren.megabic.ccc.CccMerchantSmoke;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.PreparedLocationWorldgen;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;
import com.elneren.megacore.testing.SmokeActions;
import com.elneren.megacore.testing.SmokeDeadline;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

final class IllagerWorldgenSmoke {
    private static AuthoredLocationChunkService.PreloadHandle preload;
    private static SmokeDeadline deadline;
    private static boolean complete;

    static void register() {
        // Boolean.getBoolean is true only when the JVM system property is set to "true", so
        // without it neither handler is registered and the scenario never runs.
        if (!Boolean.getBoolean("megabic.illagerWorldgenSmoke")) return;
        NeoForge.EVENT_BUS.addListener(IllagerWorldgenSmoke::started);
        NeoForge.EVENT_BUS.addListener(IllagerWorldgenSmoke::tick);
    }

    private static void started(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        SmokeActions.prepareWorld(server);
        // The LinkedHashSet drops chunks that the merchant smoke and several landmark plans share,
        // keeping first-seen order, so the preload and the logged count list each chunk once.
        LinkedHashSet<ChunkPos> chunks = new LinkedHashSet<>(CccMerchantSmoke.chunks(level));
        for (IllagerLandmarks.Entry entry : IllagerLandmarks.ENTRIES) {
            // A landmark without a plan throws NoSuchElementException here and aborts the scenario
            // at startup.
            PreparedLocationWorldgen.Plan plan = PreparedLocationWorldgen.plan(level, entry.id()).orElseThrow();
            chunks.addAll(plan.chunks());
            PreparedLocationWorldgen.request(level, entry.id());
        }
        preload = AuthoredLocationChunkService.preload(level, List.copyOf(chunks));
        // The deadline starts at the current tick count with a budget of 12000 ticks, and the tick
        // handler consults it on every tick.
        deadline = new SmokeDeadline("Illager unique structures", server.getTickCount(), 12000L);
        LogUtils.getLogger().info("ILLAGER_WORLDGEN_SMOKE requested={} locations={}", chunks.size(),
                IllagerLandmarks.ENTRIES.size());
    }

    private static void tick(ServerTickEvent.Post event) {
        // The tick does nothing until started has set preload, and nothing after a pass; otherwise
        // it goes on only when deadline.ready accepts the future's done state and the current
        // tick.
        if (complete || preload == null
                || !deadline.ready(preload.future().isDone(), event.getServer().getTickCount())) return;
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        // join returns the loaded chunks; if fewer come back than were requested, the scenario
        // fails outright.
        if (preload.future().join().size() != preload.chunks().size())
            throw new IllegalStateException("SCENARIO_FAILURE incomplete Illager chunks");
        // While any landmark still lacks a current authority record, the tick returns without
        // failing and the whole check is retried on the next tick.
        if (IllagerLandmarks.ENTRIES.stream().anyMatch(entry -> AuthoredLocationAuthority
                .current(server, entry.id()).isEmpty())) return;
        ArrayList<String> failures = new ArrayList<>();
        for (IllagerLandmarks.Entry entry : IllagerLandmarks.ENTRIES) {
            PreparedLocationWorldgen.Plan plan = PreparedLocationWorldgen.plan(level, entry.id()).orElseThrow();
            // The live structure start in the plan's start chunk must exist, be valid and have
            // exactly the planned bounding box; otherwise the entry fails and its remaining checks
            // are skipped.
            StructureStart start = level.getChunkSource().getChunkNow(plan.startChunk().x, plan.startChunk().z)
                    .getStartForStructure(plan.start().getStructure());
            if (start == null || !start.isValid() || !start.getBoundingBox().equals(plan.start().getBoundingBox())) {
                failures.add("Native start mismatch " + entry.id());
                continue;
            }
            BoundingBox bounds = start.getBoundingBox();
            int blocks = 0;
            int containers = 0;
            // The bounds are inclusive on every axis, so a box from 0 to 9 on each axis visits
            // 1000 positions; only the listed building blocks count toward the threshold, and
            // containers are only logged.
            for (int x = bounds.minX(); x <= bounds.maxX(); x++)
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++)
                    for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        BlockState block = level.getBlockState(pos);
                        if (block.is(Blocks.OAK_PLANKS) || block.is(Blocks.DARK_OAK_PLANKS)
                                || block.is(Blocks.STONE_BRICKS) || block.is(Blocks.COBBLESTONE)
                                || block.is(Blocks.DEEPSLATE_BRICKS) || block.is(Blocks.SPRUCE_PLANKS)) blocks++;
                        if (level.getBlockEntity(pos) instanceof Container) containers++;
                    }
            // Fewer than 30 matching blocks inside the structure bounds count as a failure.
            if (blocks < 30) failures.add("No physical authored blocks " + entry.id());
            long count = AuthoredLocationAuthority.snapshot(server).records().stream()
                    .filter(found -> found.key().definitionId().equals(entry.id())).count();
            // Exactly one authority record must carry this definition id, so zero records and two
            // or more records both add this failure.
            if (count != 1) failures.add("Duplicate singleton " + entry.id());
            // Mobs are counted in the bounds grown by 12 blocks on each side, and only for the log
            // line.
            List<Mob> residents = level.getEntitiesOfClass(Mob.class, AABB.of(bounds).inflate(12));
            LogUtils.getLogger().info("ILLAGER_WORLDGEN_SMOKE {} blocks={} containers={} mobs={} bounds={}",
                    entry.id(), blocks, containers, residents.size(), bounds);
        }
        // Failures from all landmarks are collected first, so one exception names every failing
        // entry.
        if (!failures.isEmpty()) throw new IllegalStateException("SCENARIO_FAILURE " + failures);
        CccMerchantSmoke.verify(level);
        // The flag is set before the preload is released and the server halts, so no later tick
        // repeats the check.
        complete = true;
        AuthoredLocationChunkService.release(level, preload);
        LogUtils.getLogger().info("ILLAGER_WORLDGEN_SMOKE PASS ten native FULL structures, unique committed locations");
        server.halt(false);
    }
}
