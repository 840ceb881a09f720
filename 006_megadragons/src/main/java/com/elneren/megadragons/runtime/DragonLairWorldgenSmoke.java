/*
 * A smoke test, switched on by a JVM system property, that checks each dragon lair is generated by
 * native chunk worldgen and stays locked before its quest. On server start it plans every
 * profile's lair, rejects plans that are not chunk-materialized or that preload on start, and
 * preloads the plan's chunks. Each post-tick then runs block, seal, fast-travel and quest-gate
 * checks for each lair whose preload has finished. A run with no evidence file is the fresh phase:
 * it stamps markers and saves anchors. The next run finds the file and checks nothing was
 * regenerated or moved. Failures are collected and reported once, and the server halts when every
 * lair passes.
 */
package com.elneren.megadragons.runtime;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.PreparedLocationWorldgen;
import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.quest.BossRewardChests;
import com.elneren.megacore.quest.QuestRewardBlocks;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;
import com.elneren.megacore.testing.SmokeActions;
import com.elneren.megacore.testing.TerrainFootprintSmoke;
import com.elneren.megacore.travel.FastTravelService;
import com.elneren.megacore.travel.FastTravelWorldData;
import com.elneren.megacore.travel.TravelItems;
import com.elneren.megadragons.MegaDragons;
import com.elneren.megadragons.content.DragonEggNestBlock;
import com.elneren.megadragons.content.MegaDragonContent;
import com.elneren.megadragons.world.DragonLairRewards;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

final class DragonLairWorldgenSmoke {
    /**
     * Keyed by profile in enum order; while empty, tick treats the start listener as not yet run.
     */
    private static final Map<DragonEncounterProfile, PreparedLocationWorldgen.Plan> PLANS = new LinkedHashMap<>();
    private static final Map<DragonEncounterProfile, AuthoredLocationChunkService.PreloadHandle> HANDLES = new LinkedHashMap<>();
    /**
     * PHYSICAL holds profiles whose one-time block checks and worldgen request have run, so a
     * profile still waiting on its record or reward is not checked again.
     */
    private static final Set<DragonEncounterProfile> PHYSICAL = new HashSet<>();
    private static final Set<DragonEncounterProfile> DONE = new HashSet<>();
    private static final List<String> FAILURES = new ArrayList<>();
    /**
     * Relative to the working directory; whether it exists decides between the fresh and reload
     * phases.
     */
    private static final Path EVIDENCE = Path.of("dragon-lair-worldgen.properties");
    private static final Properties SAVED = new Properties();
    /**
     * Server tick at start, used for the 4800-tick timeout.
     */
    private static int started;
    private static boolean reload;

    private DragonLairWorldgenSmoke() {
    }

    static void register() {
        if (!Boolean.getBoolean("megadragons.lairWorldgenSmoke")) {
            return;
        }
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> {
            SmokeActions.prepareWorld(event.getServer());
            started = event.getServer().getTickCount();
            // The fresh run writes this file only after a full pass, so its presence means this is
            // the restart phase.
            reload = Files.exists(EVIDENCE);
            try {
                if (reload) {
                    try (var in = Files.newInputStream(EVIDENCE)) {
                        SAVED.load(in);
                    }
                }
            } catch (IOException failure) {
                throw new IllegalStateException("Cannot read smoke evidence", failure);
            }
            var level = event.getServer().overworld();
            for (var profile : DragonEncounterProfile.values()) {
                var id = ResourceLocation.parse("megadragons:" + profile.id() + "_lair");
                var plan = PreparedLocationWorldgen.plan(level, id).orElseThrow();
                PLANS.put(profile, plan);
                check(plan.materialization() == PreparedLocationWorldgen.Materialization.CHUNKS, id + " is not native");
                check(!plan.preloadOnStart(), id + " forces distant startup generation");
                // The safe-arrival anchor's chunk is added because it may lie outside the plan's
                // chunks; the set drops it if it is already there.
                var chunks = new LinkedHashSet<ChunkPos>(plan.chunks());
                chunks.add(new ChunkPos(plan.anchors().get(LocationAnchorRole.SAFE_ARRIVAL)));
                HANDLES.put(profile, AuthoredLocationChunkService.preload(level, List.copyOf(chunks)));
            }
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, DragonLairWorldgenSmoke::tick);
    }

    private static void tick(ServerTickEvent.Post event) {
        if (PLANS.isEmpty()) {
            return;
        }
        var server = event.getServer();
        var level = server.overworld();
        for (var entry : PLANS.entrySet()) {
            var profile = entry.getKey();
            var plan = entry.getValue();
            // Profiles are handled only once their preload future completes, so the join below
            // never waits; it rethrows if the preload failed.
            if (DONE.contains(profile) || !HANDLES.get(profile).future().isDone()) {
                continue;
            }
            HANDLES.get(profile).future().join();
            var primary = plan.anchors().get(LocationAnchorRole.PRIMARY);
            // Nest, reward chest and marker positions are all derived from the primary anchor, so
            // they match what was generated.
            var nest = DragonCompanionService.scaleShardDropPosition(level, primary, profile);
            var rewardPos = DragonLairRewards.besideNest(nest);
            var marker = nest.offset(1, 1, 0);
            if (PHYSICAL.add(profile)) {
                if (!reload) {
                    // Terrain footprint is captured only in the fresh phase, before this test
                    // changes any blocks.
                    TerrainFootprintSmoke.capture(level, profile.id(), plan.terrain().orElseThrow());
                }
                var state = level.getBlockState(nest);
                check(state.is(MegaDragonContent.DRAGON_EGG_NEST.get())
                                && state.getValue(DragonEggNestBlock.LINEAGE) == profile.lineage()
                                && !state.getValue(DragonEggNestBlock.ACTIVE),
                        profile.id() + " missing/different/unlocked native nest");
                check(level.getBlockState(rewardPos).is(QuestRewardBlocks.SEALED_REWARD_CHEST.get()),
                        profile.id() + " missing native seal");
                check(!DragonQuestActivation.physicalLairRequired(server, profile),
                        profile.id() + " hunt unexpectedly active");
                var safe = plan.anchors().get(LocationAnchorRole.SAFE_ARRIVAL);
                // Safe arrival needs two collision-free blocks for a player, no fluid, and a floor
                // with a sturdy top face or a dirt path.
                check(level.getBlockState(safe).getCollisionShape(level, safe).isEmpty()
                                && level.getBlockState(safe.above()).getCollisionShape(level, safe.above()).isEmpty()
                                && level.getFluidState(safe).isEmpty()
                                && (level.getBlockState(safe.below()).isFaceSturdy(level, safe.below(), Direction.UP)
                                || level.getBlockState(safe.below()).is(Blocks.DIRT_PATH)),
                        profile.id() + " unsafe approach");
                if (reload) {
                    // The diamond marker was placed by the fresh run; if it is gone, the lair was
                    // regenerated over it.
                    check(level.getBlockState(marker).is(Blocks.DIAMOND_BLOCK),
                            profile.id() + " regenerated after reload");
                    // TreeMap sorts anchors by id, so the string matches the one saved in the
                    // fresh run no matter the map's own order.
                    check(new TreeMap<ResourceLocation, BlockPos>(plan.anchors()).toString()
                                    .equals(SAVED.getProperty(profile.id())),
                            profile.id() + " anchors changed");
                }
                // Requested only once per profile; later ticks wait until the authority publishes
                // a record for this location.
                PreparedLocationWorldgen.request(level, plan.id());
            }
            var record = AuthoredLocationAuthority.current(server, plan.id()).orElse(null);
            // No record or reward entry yet: the profile stays out of DONE and is retried next
            // tick until the timeout.
            if (record == null) {
                continue;
            }
            var reward = BossRewardChests.get(level).reward(DragonBossRewards.namedKey(profile));
            if (reward == null) {
                continue;
            }
            check(reward.phase() == BossRewardChests.Phase.SEALED && !reward.victory() && rewardPos.equals(reward.position()),
                    profile.id() + " seal identity or lock drift");
            // The UUID comes from the profile id, so the fresh and reload runs use the same
            // visitor and the saved visit can be checked.
            var player = SmokeActions.preparePlayer(level, UUID.nameUUIDFromBytes(("lair-visit/" + profile.id())
                    .getBytes(StandardCharsets.UTF_8)), "LairVisitor");
            var safe = record.requireAnchor(LocationAnchorRole.SAFE_ARRIVAL);
            player.moveTo(safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5);
            var access = FastTravelWorldData.get(level);
            if (reload) {
                // Checked before discoverLocation, so only a visit stored by the fresh run can
                // pass.
                check(access.hasVisited(player.getUUID(), record.key()), profile.id() + " visit lost on restart");
            }
            FastTravelService.discoverLocation(player, record.key());
            check(access.hasVisited(player.getUUID(), record.key())
                            && access.isUnlocked(PartyContext.partyId(player), record.key()),
                    profile.id() + " visit did not unlock travel");
            player.getInventory().clearContent();
            player.getInventory().add(new ItemStack(TravelItems.TELEPORT_STONE_1.get()));
            player.moveTo(level.getSharedSpawnPos().getX(), level.getSharedSpawnPos().getY(), level.getSharedSpawnPos().getZ());
            // Travel starts from world spawn holding one teleport stone; a count of zero means the
            // service accepted the trip and took the stone.
            FastTravelService.travel(player, plan.id());
            check(player.getInventory().countItem(TravelItems.TELEPORT_STONE_1.get()) == 0,
                    profile.id() + " actual travel service rejected visit/arrival without quest");
            // Both calls must refuse: visiting and traveling must not grant the egg or start the
            // encounter without the quest.
            check(!DragonCompanionService.claimEgg(player, nest, profile.lineage()), profile.id() + " unearned egg obtained");
            check(!DragonEventService.startEvidenceAppearance(player), profile.id() + " encounter started without quest");
            if (!reload) {
                // Flag 2 sends the change to clients without neighbor updates.
                level.setBlock(marker, Blocks.DIAMOND_BLOCK.defaultBlockState(), 2);
                SAVED.setProperty(profile.id(), new TreeMap<>(plan.anchors()).toString());
            }
            DONE.add(profile);
            // Chunks are released only after all of this profile's checks have run.
            AuthoredLocationChunkService.release(level, HANDLES.get(profile));
            MegaDragons.LOGGER.info("DRAGON_LAIR_WORLDGEN_SMOKE checked {} before quest; phase={}", profile.id(),
                    reload ? "reload" : "fresh");
        }
        // 4800 ticks, about four minutes at 20 ticks per second, counted from server start.
        if (server.getTickCount() - started > 4800) {
            throw new IllegalStateException("DRAGON_LAIR_WORLDGEN_SMOKE timeout done=" + DONE + " failures=" + FAILURES);
        }
        // The final checks wait until every planned profile is in DONE.
        if (DONE.size() != PLANS.size()) {
            return;
        }
        // Checked once after all lairs load: neither worldgen nor these visits may have set an
        // active dragon.
        check(DragonWorldData.get(level).activeDragon() == null, "World generation spawned a named dragon");
        if (!FAILURES.isEmpty()) {
            throw new IllegalStateException("DRAGON_LAIR_WORLDGEN_SMOKE FAIL " + FAILURES);
        }
        // Evidence is written only after a fully passing run, so a failed fresh run never starts a
        // reload phase.
        try (var out = Files.newOutputStream(EVIDENCE)) {
            SAVED.store(out, "Native lairs before quests");
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot save smoke evidence", failure);
        }
        MegaDragons.LOGGER.info("DRAGON_LAIR_WORLDGEN_SMOKE PASS phase={} six native lairs, seals, locked eggs, visits, quest gates",
                reload ? "reload" : "fresh");
        // Halting ends the run so an outside harness can restart the server for the reload phase.
        server.halt(false);
    }

    private static void check(boolean condition, String failure) {
        if (!condition) {
            FAILURES.add(failure);
        }
    }
}
