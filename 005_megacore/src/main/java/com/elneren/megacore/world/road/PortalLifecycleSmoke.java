/*
 * Drives a server-tick smoke test of authored location lifecycles for quest IDs given by a system
 * property. On the first enabled tick it sets up an opped smoke player, exercises player-placement
 * tracking on world-generated bloodleaf in quest-structure sites, and records a block hash of
 * every such site. Later ticks activate one quest at a time through its test stage and keep
 * requesting its location until it materializes. It then checks that no unrequested lair changed.
 * tick returns true when disabled or finished and false while work remains, and all progress lives
 * in static fields.
 */
package com.elneren.megacore.world.road;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.alchemy.AlchemyContent;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationCatalog;
import com.elneren.megacore.location.AuthoredLocationQuestReferences;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationLifecycle;
import com.elneren.megacore.location.PlayerPlacedBlocks;
import com.elneren.megacore.location.PreparedLocationWorldgen;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestRepository;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTestStageDefinition;
import com.elneren.megacore.quest.QuestTestStageRepository;
import com.elneren.megacore.quest.WorldQuestLocationPlanning;
import com.elneren.megacore.quest.api.AuthoredQuestLocationRegistry;
import com.elneren.megacore.testing.SmokeActions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

final class PortalLifecycleSmoke {
    /**
     * Comma-separated IDs, trimmed, with blanks dropped: "a:x, ,b:y" gives [a:x, b:y].
     */
    private static final List<String> QUESTS =
            Arrays.stream(System.getProperty("megacore.portalLifecycleSmokeQuests", "")
                            .split(","))
                    .map(String::trim).filter(value -> !value.isEmpty()).toList();
    private static ServerPlayer actor;
    private static int index;
    /**
     * Tick at which the current location was first seen materialized, or -1 while it has not been
     * seen.
     */
    private static int seenAt = -1;
    /**
     * Earliest tick at which the checks after setup may start.
     */
    private static int waitUntil;
    /**
     * Locations already requested through quest activation, which are exempt from the
     * "unrequested" checks.
     */
    private static final Set<ResourceLocation> activated = new HashSet<>();
    /**
     * Footprint hash of each quest-structure site taken during setup, before any quest ran, and
     * compared again after each appearance.
     */
    private static final Map<ResourceLocation, Long> untouchedLairs = new HashMap<>();

    private PortalLifecycleSmoke() {}

    static boolean tick(ServerLevel level) {
        if (!Boolean.getBoolean("megacore.portalLifecycleSmoke")) return true;
        if (QUESTS.isEmpty()) {
            throw new IllegalStateException("Portal smoke requires explicit quest IDs");
        }
        int tick = level.getServer().getTickCount();
        // A null actor marks the first tick, so the setup below runs exactly once.
        if (actor == null) {
            actor = SmokeActions.preparePlayer(level,
                    UUID.fromString("69909209-1000-4000-9000-000000000001"),
                    "PortalSmoke");
            level.getServer().getPlayerList().op(actor.getGameProfile());
            SmokeActions.registerServerActor(actor);
            int wildCrops = 0;
            for (AuthoredLocationSeedPlan.Site site
                    : RoadArchitectBridge.ready(level).sites.sites().values()) {
                if (!questStructure(level, site.id())) continue;
                BoundingBox bounds = PreparedLocationWorldgen.plan(level, site.id())
                        .orElseThrow().start().getBoundingBox();
                BlockPos harvest = null;
                for (BlockPos pos : BlockPos.betweenClosed(bounds.minX(), bounds.minY(),
                        bounds.minZ(), bounds.maxX(), bounds.maxY(), bounds.maxZ())) {
                    if (level.getBlockState(pos).is(AlchemyContent.BLOODLEAF.get())) {
                        wildCrops++;
                        // Keeps the last bloodleaf found in iteration order. immutable() is needed
                        // because betweenClosed reuses one mutable position.
                        harvest = pos.immutable();
                    }
                }
                if (harvest != null) playerPlacementEvents(level, harvest);
                // Hashed after playerPlacementEvents has left the harvested position as air, so
                // later comparisons see that change as the baseline.
                untouchedLairs.put(site.id(), footprintHash(level, site.id()));
            }
            if (wildCrops == 0) {
                throw new IllegalStateException("Lair smoke did not cover any world-generated bloodleaf");
            }
            MegaCore.LOGGER.info("PORTAL_LIFECYCLE_SMOKE WILD_CROP_COVERAGE count={}", wildCrops);
            // Waits 20 ticks before the first check; for example, setup at tick 40 resumes at tick
            // 60.
            waitUntil = tick + 20;
            return false;
        }
        if (tick < waitUntil) return false;
        // On every tick, any portal or quest-structure site not yet requested must not have
        // materialized.
        for (AuthoredLocationSeedPlan.Site site
                : RoadArchitectBridge.ready(level).sites.sites().values()) {
            if (activated.contains(site.id())) continue;
            if (!PortalSiteSpacing.isPortal(site.id()) && !questStructure(level, site.id())) continue;
            if (materialized(level, site.id())) {
                throw new IllegalStateException("Unrequested location appeared: " + site.id());
            }
        }
        // All listed quests are done.
        if (index == QUESTS.size()) {
            String failedWitness = System.getProperty(
                    "megacore.portalLifecycleSmokeFailureWitness", "");
            // Optional witness: an unrequested site whose unfinished record is marked failed. It
            // must not be one of the activated locations.
            if (!failedWitness.isBlank()) {
                ResourceLocation id = ResourceLocation.parse(failedWitness);
                if (activated.contains(id)) {
                    throw new IllegalStateException("Failure witness must be an unrequested sibling");
                }
                AuthoredLocationRecord record = AuthoredLocationAuthority
                        .unfinished(level.getServer(), id).orElseThrow();
                AuthoredLocationAuthority.fail(level,
                        AuthoredLocationCatalog.require(id).producerId(), record.key());
                MegaCore.LOGGER.info("PORTAL_LIFECYCLE_SMOKE FAILED_LOCATION_SAVED {}", id);
            }
            return true;
        }
        QuestDefinition quest = QuestRepository
                .get(ResourceLocation.parse(QUESTS.get(index))).orElseThrow();
        ResourceLocation location = AuthoredLocationQuestReferences.definitionId(quest)
                .orElseThrow();
        // A FAILED record for the requested location aborts the run.
        if (AuthoredLocationAuthority.unfinished(level.getServer(), location)
                .map(record -> record.lifecycle() == LocationLifecycle.FAILED)
                .orElse(false)) {
            throw new IllegalStateException("Requested smoke location failed: " + location);
        }
        if (!activated.contains(location)) {
            // The actor must not already have this quest ACTIVE before activation.
            if (QuestProgress.status(actor, quest.id()) == QuestStatus.ACTIVE) {
                throw new IllegalStateException("Smoke actor already owned the next quest");
            }
            // Uses the first test stage whose questId matches.
            QuestTestStageDefinition stage = QuestTestStageRepository.all().stream()
                    .filter(value -> value.questId().equals(quest.id()))
                    .findFirst().orElseThrow();
            if (!QuestActivationAuthority.activate(actor, new QuestActivationIntent.TestStage(
                    quest.id(), stage.act(), stage.stage()))) {
                throw new IllegalStateException("Portal smoke test-stage activation rejected: "
                        + quest.id());
            }
            activated.add(location);
            MegaCore.LOGGER.info("PORTAL_LIFECYCLE_SMOKE requesting {}", location);
        }
        if (materialized(level, location)) {
            // Waits 10 ticks after the first sighting: seen at tick 100, the checks run from tick
            // 110.
            if (seenAt < 0) seenAt = tick;
            if (tick - seenAt < 10) return false;
            MegaCore.LOGGER.info("PORTAL_LIFECYCLE_SMOKE APPEARANCE_AFTER_QUEST_PASS {}", location);
            // A quest lair whose hash still equals its setup value committed without placing any
            // blocks.
            if (questStructure(level, location)
                    && untouchedLairs.get(location) == footprintHash(level, location)) {
                throw new IllegalStateException("Lair committed without placing its recipe: " + location);
            }
            // Every unrequested lair must still match its setup hash. Requested lairs are allowed
            // to change.
            untouchedLairs.forEach((lairId, hash) -> {
                if (!activated.contains(lairId) && hash != footprintHash(level, lairId)) {
                    throw new IllegalStateException("Another quest modified unrequested lair: " + lairId);
                }
            });
            index++;
            // Resets the sighting so the next quest gets its own 10-tick wait.
            seenAt = -1;
            return false;
        }
        // Re-requests on every fifth tick. Quest structures go through WorldQuestLocationPlanning,
        // and other locations resolve through the registry near the shared spawn.
        if (tick % 5 == 0) {
            if (questStructure(level, location)) {
                WorldQuestLocationPlanning.request(level, quest.id());
            } else {
                AuthoredQuestLocationRegistry.resolve(level, actor, quest, level.getSharedSpawnPos());
            }
        }
        return false;
    }

    /**
     * Checks PlayerPlacedBlocks ownership at pos and the block above through a single place, a
     * multi place, a cancelled break and a real break. It then restores the block above and leaves
     * pos as air.
     */
    private static void playerPlacementEvents(ServerLevel level, BlockPos pos) {
        BlockPos other = pos.above();
        BlockState original = level.getBlockState(pos);
        BlockState originalOther = level.getBlockState(other);
        BlockState dirt = Blocks.DIRT.defaultBlockState();
        BlockState log = Blocks.OAK_LOG.defaultBlockState();
        PlayerPlacedBlocks data = PlayerPlacedBlocks.get(level);
        // Captured before dirt is set, so it holds the original state. The same snapshot is reused
        // in the multi-place event.
        BlockSnapshot first = BlockSnapshot.create(level.dimension(), level, pos);
        level.setBlock(pos, dirt, Block.UPDATE_CLIENTS);
        NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(first, original, actor));
        // Ownership must be exact: pos with dirt is recorded, and the block above is not.
        if (!data.contains(pos, dirt) || data.contains(other, dirt)) {
            throw new IllegalStateException("Single placement did not preserve exact ownership");
        }
        BlockSnapshot second = BlockSnapshot.create(level.dimension(), level, other);
        level.setBlock(other, log, Block.UPDATE_CLIENTS);
        NeoForge.EVENT_BUS.post(new BlockEvent.EntityMultiPlaceEvent(List.of(first, second), original, actor));
        if (!data.contains(pos, dirt) || !data.contains(other, log)) {
            throw new IllegalStateException("Multi-placement lost a protected block");
        }
        BlockEvent.BreakEvent cancelledBreak =
                new BlockEvent.BreakEvent(level, pos, dirt, actor);
        // A cancelled break must not remove the recorded ownership.
        cancelledBreak.setCanceled(true);
        NeoForge.EVENT_BUS.post(cancelledBreak);
        if (!data.contains(pos, dirt)) {
            throw new IllegalStateException("Cancelled break discarded ownership");
        }
        // Restores both original states before posting the real break, so the break event sees the
        // original block.
        level.setBlock(pos, original, Block.UPDATE_CLIENTS);
        level.setBlock(other, originalOther, Block.UPDATE_CLIENTS);
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, original, actor));
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        // After the real break pos is air. The bridge must report the column as player-changed,
        // yet PlayerPlacedBlocks must not claim the air block.
        if (!RoadArchitectBridge.playerChangedColumn(level, pos)
                || data.contains(pos, level.getBlockState(pos))) {
            throw new IllegalStateException("Harvest incorrectly owns the future structure column");
        }
        MegaCore.LOGGER.info("PORTAL_LIFECYCLE_SMOKE PLAYER_PLACEMENT_AND_HARVEST_PASS {}", pos);
    }

    /**
     * True only when the location's prepared plan materializes as QUEST. A location with no plan
     * counts as false.
     */
    private static boolean questStructure(ServerLevel level, ResourceLocation id) {
        return PreparedLocationWorldgen.plan(level, id)
                .map(plan -> plan.materialization()
                        == PreparedLocationWorldgen.Materialization.QUEST)
                .orElse(false);
    }

    /**
     * Portal sites count as materialized when a portal block exists. Other sites count when the
     * authority holds a current record.
     */
    private static boolean materialized(ServerLevel level, ResourceLocation id) {
        return PortalSiteSpacing.isPortal(id) ? hasPortal(level, id)
                : AuthoredLocationAuthority.current(level.getServer(), id).isPresent();
    }

    /**
     * Rolling hash with multiplier 31 over the block-state IDs in the plan's start bounding box,
     * with long overflow wrapping. Equal hashes are treated as an unchanged footprint.
     */
    private static long footprintHash(ServerLevel level, ResourceLocation id) {
        BoundingBox bounds = PreparedLocationWorldgen.plan(level, id)
                .orElseThrow().start().getBoundingBox();
        long hash = 1L;
        for (BlockPos pos : BlockPos.betweenClosed(bounds.minX(), bounds.minY(),
                bounds.minZ(), bounds.maxX(), bounds.maxY(), bounds.maxZ())) {
            hash = hash * 31L + Block.getId(level.getBlockState(pos));
        }
        return hash;
    }

    /**
     * Scans 7 x 5 x 7 = 245 positions around the primary anchor, with x and z from -3 to +3 and y
     * from 0 to 4, for any block implementing Portal.
     */
    private static boolean hasPortal(ServerLevel level, ResourceLocation location) {
        BlockPos anchor = PreparedLocationWorldgen.plan(level, location)
                .orElseThrow().anchors().get(LocationAnchorRole.PRIMARY);
        for (BlockPos pos : BlockPos.betweenClosed(
                anchor.offset(-3, 0, -3), anchor.offset(3, 4, 3))) {
            if (level.getBlockState(pos).getBlock() instanceof Portal) return true;
        }
        return false;
    }
}
