/*
 * Runs an end-to-end check of road encounter placement when the megadragons.roadEncounterSmoke
 * system property is Fresh or Resume. On server start it records each profile's lair, checks that
 * readiness matches the mode and requests a road site. Each tick it loads the chunk of every newly
 * ready anchor and checks the road surface, clearance, distance rules, persistence and ownership.
 * A Fresh run saves anchors as x,y,z strings to a properties file, which a later Resume run
 * compares against. The run ends when every roster profile is checked or a 4800-tick deadline
 * passes, then saves the world and halts the server.
 */
package com.elneren.megadragons.runtime;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationQuestReferences;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestRepository;
import com.elneren.megacore.quest.WorldQuestLocationPlanning;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;
import com.elneren.megacore.testing.SmokeActions;
import com.elneren.megadragons.MegaDragons;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

final class DragonRoadEncounterSmoke {
    /**
     * Lair positions recorded at startup, compared again after each site check to confirm
     * placement did not move the lair.
     */
    private static final EnumMap<DragonEncounterProfile, BlockPos> LAIRS = new EnumMap<>(DragonEncounterProfile.class);
    /**
     * One chunk preload per profile, created when its anchor first appears and released once it is
     * checked or on timeout.
     */
    private static final EnumMap<DragonEncounterProfile, AuthoredLocationChunkService.PreloadHandle> HANDLES =
            new EnumMap<>(DragonEncounterProfile.class);
    private static final EnumSet<DragonEncounterProfile> DONE = EnumSet.noneOf(DragonEncounterProfile.class);
    private static final List<String> FAILURES = new ArrayList<>();
    /**
     * Maps profile id to "x,y,z"; filled in Fresh mode and loaded from REPORT in Resume mode. For
     * an anchor at 120, 64, -35 the value is "120,64,-35".
     */
    private static final Properties SAVED = new Properties();
    /**
     * A relative path, resolved against the server's working directory.
     */
    private static final Path REPORT = Path.of("dragon-road-encounters.properties");
    private static boolean resume;
    private static boolean active;
    private static int deadline;
    private static int checks;

    private DragonRoadEncounterSmoke() {}

    static void register() {
        // An empty or missing property disables the smoke entirely; any value other than Fresh or
        // Resume fails registration.
        String mode = System.getProperty("megadragons.roadEncounterSmoke", "");
        if (mode.isBlank()) return;
        if (!mode.equals("Fresh") && !mode.equals("Resume")) {
            throw new IllegalArgumentException("roadEncounterSmoke requires Fresh or Resume");
        }
        resume = mode.equals("Resume");
        // Lowest priority lets other server-start listeners run first.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (ServerStartedEvent event) -> {
            try {
                // A Resume run without a report throws here and ends as a setup failure.
                if (resume) try (InputStream in = Files.newInputStream(REPORT)) {
                    SAVED.load(in);
                }
                ServerLevel overworld = event.getServer().overworld();
                SmokeActions.prepareWorld(event.getServer());
                // At the standard 20 ticks per second this gives four minutes.
                deadline = event.getServer().getTickCount() + 4800;
                for (DragonEncounterProfile profile : DragonEncounterProfile.values()) {
                    BlockPos lair = DragonRoadEncounterSites.lairAnchor(overworld, profile);
                    check(lair != null, profile.id() + " has a planned lair");
                    if (lair != null) LAIRS.put(profile, lair);
                    // Fresh expects no planned appearance location yet, while Resume expects the
                    // one kept from the Fresh run.
                    check(WorldQuestLocationPlanning.isReady(overworld, profile.appearanceQuest()) == resume,
                            profile.id() + " expected fresh/resumed incident readiness");
                    DragonRoadEncounterSites.request(overworld, profile);
                }
                active = true;
            } catch (Exception error) {
                FAILURES.add("setup: " + error);
                finish(event.getServer());
            }
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, DragonRoadEncounterSmoke::tick);
    }

    private static void tick(ServerTickEvent.Post event) {
        if (!active) return;
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        for (DragonEncounterProfile profile : DragonEncounterProfile.values()) {
            // Each profile is checked once, because DONE is added in finally even when a check
            // throws.
            if (DONE.contains(profile)) continue;
            BlockPos anchor = DragonEvidencePlanningService.readyAnchor(level, profile);
            if (anchor == null) continue;
            // Preloading keeps the anchor's chunk loaded, so the block and physicalAnchor checks
            // see real terrain rather than a null result.
            var handle = HANDLES.computeIfAbsent(profile,
                    ignored -> AuthoredLocationChunkService.preload(level, List.of(new ChunkPos(anchor))));
            if (!handle.future().isDone()) continue;
            try {
                check(!handle.future().isCompletedExceptionally(), profile.id() + " road chunk loads");
                check(level.getBlockState(anchor.below()).is(Blocks.DIRT_PATH),
                        profile.id() + " actual road beneath encounter");
                check(anchor.equals(DragonRoadEncounterSites.physicalAnchor(level, anchor)),
                        profile.id() + " road has free passage");
                QuestDefinition quest = QuestRepository.get(profile.appearanceQuest()).orElseThrow();
                // A profile with no recorded lair passes null here, and the resulting exception is
                // recorded as that profile's failure by the catch below.
                check(DragonRoadEncounterSites.eligible(anchor, level.getSharedSpawnPos(), LAIRS.get(profile),
                        quest.location()), profile.id() + " correct radius and lair separation");
                String saved = anchor.getX() + "," + anchor.getY() + "," + anchor.getZ();
                if (resume) check(saved.equals(SAVED.getProperty(profile.id())),
                        profile.id() + " coordinates survive restart");
                else SAVED.setProperty(profile.id(), saved);
                // Requesting again after the site is ready must not move it, since request returns
                // early once planning is ready.
                DragonRoadEncounterSites.request(level, profile);
                check(anchor.equals(DragonEvidencePlanningService.readyAnchor(level, profile)),
                        profile.id() + " repeated request keeps point");
                ResourceLocation locationId = AuthoredLocationQuestReferences.definitionId(quest).orElseThrow();
                check(AuthoredLocationAuthority.current(server, locationId).isPresent(),
                        profile.id() + " common authority owns point");
                check(LAIRS.get(profile).equals(DragonRoadEncounterSites.lairAnchor(level, profile)),
                        profile.id() + " lair unchanged");
                MegaDragons.LOGGER.info("DRAGON_ROAD_SMOKE site profile={} anchor={} phase={}",
                        profile.id(), saved, resume ? "Resume" : "Fresh");
            } catch (Throwable error) {
                FAILURES.add(profile.id() + ": " + error);
                MegaDragons.LOGGER.error("DRAGON_ROAD_SMOKE scenario failed", error);
            } finally {
                DONE.add(profile);
                AuthoredLocationChunkService.release(level, handle);
            }
        }
        // Compares against the roster size, so finishing without timeout depends on every profile
        // producing a ready anchor before the deadline.
        if (DONE.size() == DragonEncounterProfile.ROSTER_SIZE) finish(server);
        else if (server.getTickCount() >= deadline) {
            FAILURES.add("timed out; completed=" + DONE);
            // Profiles already done released their handle in finally, so only the remaining ones
            // are released here.
            for (Map.Entry<DragonEncounterProfile, AuthoredLocationChunkService.PreloadHandle> entry : HANDLES.entrySet()) {
                if (!DONE.contains(entry.getKey())) AuthoredLocationChunkService.release(level, entry.getValue());
            }
            finish(server);
        }
    }

    /**
     * Counts every check and records failures without throwing, so later checks for the same
     * profile still run.
     */
    private static void check(boolean condition, String label) {
        checks++;
        if (!condition) {
            FAILURES.add(label);
            MegaDragons.LOGGER.error("DRAGON_ROAD_SMOKE FAIL {}", label);
        }
    }

    private static void finish(MinecraftServer server) {
        active = false;
        // Only a Fresh run with no failures writes the report, so Resume never compares against
        // coordinates from a failed run.
        if (!resume && FAILURES.isEmpty()) {
            try (OutputStream out = Files.newOutputStream(REPORT)) {
                SAVED.store(out, "Actual persistent road encounter coordinates");
            } catch (Exception error) {
                FAILURES.add("save report: " + error);
            }
        }
        // Saving before halting persists the claimed sites for a following Resume run.
        server.saveEverything(false, true, true);
        MegaDragons.LOGGER.info("DRAGON_ROAD_SMOKE {} phase={} checks={} failures={}",
                FAILURES.isEmpty() ? "PASS" : "FAIL", resume ? "Resume" : "Fresh", checks, FAILURES);
        server.halt(false);
    }
}
