/*
 * Decides once per world whether the campaign plan is enabled. After that, every retry interval it
 * waits for a ready starter shelter, converts loot containers near both towers, asks the world
 * planner for the outpost and tower locations, and asks the ogre bootstrap for the fort. A failure
 * is recorded once per session and does not hold up the other locations. The plan is marked
 * complete once all three quests and the fort report ready. Static sets remember repaired chunks
 * and reported failures; both are cleared on start and stop.
 */
package com.elneren.megabic.quest;

import com.elneren.megabic.MegaBornInChaos;
import com.elneren.megabic.ogre.OgreWorldBootstrap;
import com.elneren.megacore.loot.LootrContainerConversionService;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.WorldQuestLocationPlanning;
import com.elneren.megastart.api.StarterShelterApi;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

final class CampaignLocationPlanningService {
    private static final ResourceLocation LOOKOUT_TOWER_QUEST =
            ResourceLocation.fromNamespaceAndPath("megacore", "first_corruption");
    private static final ResourceLocation DARK_TOWER_QUEST =
            ResourceLocation.fromNamespaceAndPath("megacore", "missing_watch_04_dark_trail");
    private static final ResourceLocation OGRE_OUTPOST_QUEST =
            ResourceLocation.fromNamespaceAndPath("megabic", "ogre_road_02_find_outpost");
    /**
     * A world counts as new if its game time is at most 20 ticks at startup.
     */
    private static final long NEW_WORLD_GAME_TIME_LIMIT = 20L;
    private static final int RETRY_INTERVAL_TICKS = 20;
    private static final int LOOT_REPAIR_HORIZONTAL_RADIUS = 24;
    private static final int LOOT_REPAIR_DOWN = 8;
    private static final int LOOT_REPAIR_UP = 64;

    /**
     * No evaluation runs before this tick. It is 0 after a restart, so the first tick evaluates at
     * once.
     */
    private static int nextAttemptTick;
    /**
     * Keys have the form quest|chunkX|chunkZ, so each chunk near each tower is converted at most
     * once per session.
     */
    private static final Set<String> REPAIRED_LOOT_CHUNKS = new HashSet<>();
    private static final Set<ResourceLocation> REPORTED_FAILURES = new HashSet<>();

    private CampaignLocationPlanningService() {
    }

    static void initializeBeforePlay(MinecraftServer server) {
        ServerLevel level = server.overworld();
        CampaignLocationPlanData data = CampaignLocationPlanData.get(level);
        if (data.initialized()) return;
        // Runs at most once per world because the saved flag is checked first. An existing world
        // past the limit gets a disabled plan.
        boolean newWorld = level.getGameTime() <= NEW_WORLD_GAME_TIME_LIMIT;
        data.initialize(newWorld);
        MegaBornInChaos.LOGGER.info(
                "Deferred campaign location plan initialized: enabled={}, gameTime={}, planVersion={}",
                newWorld, level.getGameTime(), data.planVersion());
    }

    static void resetAndStart(MinecraftServer server) {
        nextAttemptTick = 0;
        REPAIRED_LOOT_CHUNKS.clear();
        REPORTED_FAILURES.clear();
        OgreWorldBootstrap.reset();
        evaluate(server);
    }

    static void stop(MinecraftServer server) {
        OgreWorldBootstrap.stop(server);
        REPAIRED_LOOT_CHUNKS.clear();
        REPORTED_FAILURES.clear();
    }

    static void tick(MinecraftServer server) {
        OgreWorldBootstrap.tick(server);
        // The ogre bootstrap ticks every tick, but evaluation is throttled: after a run at tick
        // 100, the next run is at tick 120.
        if (server.getTickCount() < nextAttemptTick) {
            return;
        }
        nextAttemptTick = server.getTickCount() + RETRY_INTERVAL_TICKS;
        evaluate(server);
    }

    private static void evaluate(MinecraftServer server) {
        ServerLevel level = server.overworld();
        // Nothing happens, not even loot repair, until the starter shelter is ready.
        if (StarterShelterApi.readyShelter(level).isEmpty()) {
            return;
        }

        // Loot repair runs before the enabled and complete checks, so it continues in worlds whose
        // plan is disabled or already finished.
        repairLoadedTowerLoot(level, LOOKOUT_TOWER_QUEST);
        repairLoadedTowerLoot(level, DARK_TOWER_QUEST);

        CampaignLocationPlanData data = CampaignLocationPlanData.get(level);
        if (!data.enabled() || data.complete()) {
            return;
        }

        List<ResourceLocation> quests =
                List.of(OGRE_OUTPOST_QUEST, LOOKOUT_TOWER_QUEST, DARK_TOWER_QUEST);
        for (ResourceLocation quest : quests) {
            if (WorldQuestLocationPlanning.isFailed(level, quest)) {
                recordFailure(data, quest);
            }
        }
        // Only quests that are neither ready nor failed are requested, so a failed quest is not
        // requested again while the others are requested every interval.
        for (ResourceLocation quest : pendingLocations(quests,
                id -> WorldQuestLocationPlanning.isReady(level, id),
                id -> WorldQuestLocationPlanning.isFailed(level, id))) {
            WorldQuestLocationPlanning.request(level, quest);
        }
        if (OgreWorldBootstrap.fortFailed()) {
            recordFailure(data, OgreWorldBootstrap.fortLocationId());
        } else if (!OgreWorldBootstrap.fortReady(server)) {
            OgreWorldBootstrap.requestFort(server);
        }
        // Completion needs every quest and the fort to be ready. A failure leaves the plan
        // incomplete, so evaluation keeps running each interval.
        if (quests.stream().allMatch(id -> WorldQuestLocationPlanning.isReady(level, id))
                && OgreWorldBootstrap.fortReady(server)) {
            data.markComplete();
            MegaBornInChaos.LOGGER.info(
                    "Deferred campaign location planning completed for the outpost, fort and both towers");
        }
    }

    /**
     * Generic so it can be tested without a level. It keeps the input order: [A, B, C] with B
     * ready and C failed gives [A].
     */
    static <T> List<T> pendingLocations(
            List<T> locations, Predicate<T> ready, Predicate<T> failed) {
        return locations.stream()
                .filter(id -> !ready.test(id) && !failed.test(id))
                .toList();
    }

    private static void recordFailure(CampaignLocationPlanData data, ResourceLocation questId) {
        // The session set stops the error log and the saved failure from repeating on every retry.
        // After a restart, a failure that still holds is logged once more.
        if (!REPORTED_FAILURES.add(questId)) {
            return;
        }
        data.markFailed(questId);
        MegaBornInChaos.LOGGER.error(
                "Campaign location {} failed; independent locations continue preparation", questId);
    }

    private static void repairLoadedTowerLoot(ServerLevel level, ResourceLocation questId) {
        if (!LootrContainerConversionService.isAvailable(level)) {
            return;
        }
        QuestTarget target = WorldQuestLocationPlanning.target(level, questId).orElse(null);
        // Skips when no target is known yet or when the target is in a different dimension from
        // the level passed in.
        if (target == null || !level.dimension().location().equals(target.dimension())) {
            return;
        }

        BlockPos center = new BlockPos(target.x(), target.y(), target.z());
        BoundingBox bounds = new BoundingBox(
                center.getX() - LOOT_REPAIR_HORIZONTAL_RADIUS,
                center.getY() - LOOT_REPAIR_DOWN,
                center.getZ() - LOOT_REPAIR_HORIZONTAL_RADIUS,
                center.getX() + LOOT_REPAIR_HORIZONTAL_RADIUS,
                center.getY() + LOOT_REPAIR_UP,
                center.getZ() + LOOT_REPAIR_HORIZONTAL_RADIUS);
        // Shifting right by 4 turns block coordinates into chunk coordinates, rounding negatives
        // down. A centre x of 100 gives blocks 76..124, which is chunks 4..7.
        int minimumChunkX = bounds.minX() >> 4;
        int maximumChunkX = bounds.maxX() >> 4;
        int minimumChunkZ = bounds.minZ() >> 4;
        int maximumChunkZ = bounds.maxZ() >> 4;

        for (int chunkX = minimumChunkX; chunkX <= maximumChunkX; chunkX++) {
            for (int chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; chunkZ++) {
                String repairKey = questId + "|" + chunkX + "|" + chunkZ;
                if (REPAIRED_LOOT_CHUNKS.contains(repairKey)) {
                    continue;
                }
                // getChunkNow returns only chunks that are already loaded, so nothing is generated
                // here. A skipped chunk stores no key and is tried again on a later interval.
                LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
                if (chunk == null) {
                    continue;
                }
                LootrContainerConversionService.convertGeneratedLootContainersNow(
                        level, List.of(chunk), bounds);
                REPAIRED_LOOT_CHUNKS.add(repairKey);
            }
        }
    }
}
