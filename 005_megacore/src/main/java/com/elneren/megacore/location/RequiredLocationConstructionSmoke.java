/*
 * A server-side smoke test for authored locations, enabled only by the system property
 * megacore.requiredLocationSmoke. When the server starts, it plans a fixed list of location ids
 * and preloads their chunks. On each server tick it then advances every location whose preload has
 * finished, checks the result and halts the server once all have passed. Static collections keyed
 * by location id hold the progress: PLANS and HANDLES are filled at startup, SEEDED marks
 * locations whose area has received test blocks, and DONE marks checked ones. Failed checks
 * collect in FAILURES instead of stopping at the first one. The run throws if any check failed or
 * if more than 4800 ticks pass.
 */
package com.elneren.megacore.location;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;
import com.elneren.megacore.testing.SmokeActions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class RequiredLocationConstructionSmoke {
    /**
     * Insertion-ordered, so locations are handled in the order listed at startup; tick treats an
     * empty map as not started yet and returns.
     */
    private static final Map<ResourceLocation, PreparedLocationWorldgen.Plan> PLANS = new LinkedHashMap<>();
    private static final Map<ResourceLocation, AuthoredLocationChunkService.PreloadHandle> HANDLES = new LinkedHashMap<>();
    private static final Set<ResourceLocation> SEEDED = new HashSet<>();
    private static final Set<ResourceLocation> DONE = new HashSet<>();
    private static final List<String> FAILURES = new ArrayList<>();
    /**
     * Server tick count at startup, which the timeout in tick measures from.
     */
    private static int started;

    private RequiredLocationConstructionSmoke() {
    }

    public static void register() {
        // Without this property neither listener is added, so normal runs are unaffected.
        if (!Boolean.getBoolean("megacore.requiredLocationSmoke")) return;
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> {
            SmokeActions.prepareWorld(event.getServer());
            started = event.getServer().getTickCount();
            ServerLevel level = event.getServer().overworld();
            for (String name : List.of(
                    "first_omen",
                    "ashen_fang",
                    "white_silence",
                    "sapphire_sentinel",
                    "copper_thunder",
                    "black_crown")) {
                ResourceLocation id = ResourceLocation.parse("megadragons:" + name + "_lair");
                // orElseThrow aborts startup if a required location cannot be planned, so the test
                // fails at once rather than timing out.
                var plan = PreparedLocationWorldgen.plan(level, id).orElseThrow();
                PLANS.put(id, plan);
                HANDLES.put(id, AuthoredLocationChunkService.preload(level, preloadChunks(plan)));
            }
            // Adds three ids outside the megadragons namespace, so in tick they always take the
            // request-and-approach branch.
            if (Boolean.getBoolean("megacore.requiredRulesSmoke")) {
                for (String name : List.of(
                        "megamalum:weeping_well",
                        "megamalum:trial_chamber",
                        "megabic:undead_castle")) {
                    ResourceLocation id = ResourceLocation.parse(name);
                    var plan = PreparedLocationWorldgen.plan(level, id).orElseThrow();
                    PLANS.put(id, plan);
                    HANDLES.put(id, AuthoredLocationChunkService.preload(level, preloadChunks(plan)));
                }
            }
        });
        NeoForge.EVENT_BUS.addListener(RequiredLocationConstructionSmoke::tick);
    }

    private static void tick(ServerTickEvent.Post event) {
        if (PLANS.isEmpty()) return;
        ServerLevel level = event.getServer().overworld();
        for (var entry : PLANS.entrySet()) {
            ResourceLocation id = entry.getKey();
            var plan = entry.getValue();
            // Skips locations that are already checked or whose preload has not completed, so the
            // join below does not wait.
            if (DONE.contains(id) || !HANDLES.get(id).future().isDone()) continue;
            HANDLES.get(id).future().join();
            BoundingBox box = plan.start().getBoundingBox();
            // Chunk-materialized plans, reload runs and non-megadragons ids are only requested and
            // then checked at their approach; the other megadragons lairs go through the seeded
            // obstruction test below.
            if (plan.materialization() == PreparedLocationWorldgen.Materialization.CHUNKS
                    || Boolean.getBoolean("megacore.requiredRulesReload")
                    || !id.getNamespace().equals("megadragons")) {
                PreparedLocationWorldgen.request(level, id);
                // The location stays pending and is requested again on later ticks until the
                // authority reports it.
                if (AuthoredLocationAuthority.current(event.getServer(), id).isEmpty()) continue;
                checkApproach(level, plan);
                DONE.add(id);
                AuthoredLocationChunkService.release(level, HANDLES.get(id));
                MegaCore.LOGGER.info("REQUIRED_LOCATION_SMOKE checked {} bounds={}", id, box);
                continue;
            }
            // Top centre of the box, found by integer division; for example minX 10 and maxX 25
            // give x 17.
            BlockPos top = new BlockPos((box.minX() + box.maxX()) / 2, box.maxY(),
                    (box.minZ() + box.maxZ()) / 2);
            // One block past the box's max X edge at the same height and Z, so it lies outside the
            // structure.
            BlockPos outside = new BlockPos(box.maxX() + 1, box.maxY(), top.getZ());
            // First visit only: place five test blocks across the top, a diamond block outside,
            // clear one foundation block, then request generation; the checks run on a later tick.
            if (SEEDED.add(id)) {
                ResourceLocation leafId = ResourceLocation.parse("malum:hanging_runewood_leaves");
                if (!BuiltInRegistries.BLOCK.containsKey(leafId)) throw new IllegalStateException("SETUP_ERROR: native Malum leaf absent");
                List<BlockState> states = List.of(
                        Blocks.BEDROCK.defaultBlockState(), Blocks.CHEST.defaultBlockState(),
                        BuiltInRegistries.BLOCK.get(leafId).defaultBlockState(),
                        Blocks.OAK_TRAPDOOR.defaultBlockState(), Blocks.OAK_PLANKS.defaultBlockState());
                for (int i = 0; i < states.size(); ++i) {
                    // i - 2 spreads the five states over x offsets -2 to 2 around top, the same
                    // range the check loop reads.
                    BlockPos pos = top.offset(i - 2, 0, 0);
                    level.setBlock(pos, states.get(i), Block.UPDATE_CLIENTS);
                    // The check below still expects every one of these positions to be air after
                    // generation, including the ones recorded here.
                    PlayerPlacedBlocks.get(level).record(pos, states.get(i));
                }
                level.setBlock(outside, Blocks.DIAMOND_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
                // Clears the block just above the box floor at the centre, so the check can tell
                // whether generation put a foundation back.
                level.setBlock(new BlockPos(top.getX(), box.minY() + 1, top.getZ()),
                        Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                PreparedLocationWorldgen.request(level, id);
                continue;
            }
            if (AuthoredLocationAuthority.current(event.getServer(), id).isEmpty()) continue;
            // Every seeded position must become air, the foundation block must be solid again, and
            // the diamond outside the box must be untouched.
            for (int i = -2; i <= 2; ++i) check(level.getBlockState(top.offset(i, 0, 0)).isAir(),
                    id + " uncleared obstruction " + i);
            check(!level.getBlockState(new BlockPos(top.getX(), box.minY() + 1, top.getZ())).isAir(),
                    id + " missing foundation");
            check(level.getBlockState(outside).is(Blocks.DIAMOND_BLOCK), id + " changed exterior");
            if (Boolean.getBoolean("megacore.requiredRulesSmoke")) {
                checkApproach(level, plan);
            }
            DONE.add(id);
            AuthoredLocationChunkService.release(level, HANDLES.get(id));
            MegaCore.LOGGER.info("REQUIRED_LOCATION_SMOKE checked {} bounds={}", id, box);
        }
        // Runs on every tick after the loop, so the test fails once more than 4800 ticks (four
        // minutes at 20 ticks per second) have passed, reporting what finished and what failed.
        if (event.getServer().getTickCount() - started > 4800) {
            throw new IllegalStateException("REQUIRED_LOCATION_SMOKE timeout completed=" + DONE
                    + " failures=" + FAILURES);
        }
        // Every planned id has been checked; any failure throws now, otherwise PASS is logged and
        // the server halts.
        if (DONE.size() == PLANS.size()) {
            if (!FAILURES.isEmpty()) throw new IllegalStateException("REQUIRED_LOCATION_SMOKE FAIL " + FAILURES);
            MegaCore.LOGGER.info("REQUIRED_LOCATION_SMOKE PASS locations={} obstruction replacement, foundation, exterior and prepared approaches",
                    PLANS.size());
            event.getServer().halt(false);
        }
    }

    private static void checkApproach(ServerLevel level, PreparedLocationWorldgen.Plan plan) {
        // The approach anchor is the feet position: it and the block above need empty collision
        // shapes, the block below needs a sturdy top face or must be a dirt path, and the feet
        // block must hold no fluid.
        var feet = plan.anchors().get(LocationAnchorRole.APPROACH);
        check(level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty(),
                plan.id() + " approach headroom");
        BlockState floor = level.getBlockState(feet.below());
        check(floor.isFaceSturdy(level, feet.below(), Direction.UP)
                || floor.is(Blocks.DIRT_PATH), plan.id() + " approach support");
        check(level.getFluidState(feet).isEmpty(), plan.id() + " flooded approach");
    }

    private static List<ChunkPos> preloadChunks(PreparedLocationWorldgen.Plan plan) {
        // The LinkedHashSet keeps plan order and drops the approach chunk if the plan already
        // contains it.
        LinkedHashSet<ChunkPos> chunks = new LinkedHashSet<>(plan.chunks());
        if (Boolean.getBoolean("megacore.requiredRulesSmoke")) {
            // Also preload the chunk holding the approach anchor so it can be checked.
            chunks.add(new ChunkPos(plan.anchors().get(LocationAnchorRole.APPROACH)));
        }
        return List.copyOf(chunks);
    }

    /**
     * Records the failure instead of throwing, so every location is still checked and all failures
     * are reported together.
     */
    private static void check(boolean value, String failure) {
        if (!value) FAILURES.add(failure);
    }
}
