/*
 * Runs a two-phase mine smoke test once the server has started, enabled by system properties, and
 * picks the phase by whether the evidence file exists. On the fresh phase it checks each mine plan
 * and its entrance, records entrance position and cache block-entity data, mines the first ore and
 * places a diamond marker. On the reload phase it checks that those records and changes survived a
 * restart. Both phases then test visits, fast travel, contract tracking and ecology. Failures are
 * gathered into one list and thrown together; on a pass the evidence is written and the server is
 * halted.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.loot.LootrContainerConversionService;
import com.elneren.megacore.quest.QuestPortalRouteSmoke;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.testing.SmokeActions;
import com.elneren.megacore.testing.TerrainFootprintSmoke;
import com.elneren.megacore.travel.FastTravelService;
import com.elneren.megacore.travel.FastTravelWorldData;
import com.elneren.megacore.travel.TravelItems;
import com.elneren.megamining.MegaMining;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

final class MineChunkWorldgenSmoke {
    /**
     * Relative path; whether this file exists decides between the fresh and reload phases.
     */
    private static final Path EVIDENCE = Path.of("mine-chunk-worldgen.nbt");
    private MineChunkWorldgenSmoke() {}

    /**
     * Registers nothing unless the chunk smoke property is set; with renewalSmoke also set,
     * started hands the run to MineRenewalSmoke instead.
     */
    static void register() {
        if (!Boolean.getBoolean("megamining.chunkWorldgenSmoke")) return;
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, MineChunkWorldgenSmoke::started);
        if (Boolean.getBoolean("megamining.renewalSmoke")) {
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, MineRenewalSmoke::ready);
        }
    }

    private static void started(ServerStartedEvent event) {
        var server = event.getServer();
        var overworld = server.overworld();
        if (Boolean.getBoolean("megamining.renewalSmoke")) {
            MineRenewalSmoke.begin(server);
            return;
        }
        SmokeActions.prepareWorld(server);
        // The fresh phase writes this file only after every check passes, so a failing fresh run
        // leaves no file and the next start is fresh again.
        var reload = Files.exists(EVIDENCE);
        CompoundTag saved;
        try {
            saved = reload ? NbtIo.readCompressed(EVIDENCE, NbtAccounter.unlimitedHeap()) : new CompoundTag();
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read mine smoke evidence", exception);
        }
        var failures = new ArrayList<String>();
        QuestPortalRouteSmoke.verifyCatalog(server, failures);

        var plans = MineChunkWorldgen.plans(server);
        // A wrong count is recorded but does not stop the loop, which still checks whatever plans
        // exist.
        if (plans.size() != 4) failures.add("not all four plans exist before players");
        for (var plan : plans) {
            var mine = plan.mine();
            var level = MineRenewalService.level(server, mine);
            var surfaceLevel = server.getLevel(ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, mine.dimension()));
            // Terrain footprints are captured only on the fresh phase and never for the nether
            // drift mine.
            if (!reload && mine != AuthoredMineDefinition.NETHER_ORE_DRIFT) {
                TerrainFootprintSmoke.capture(surfaceLevel, mine.id().getPath(),
                    MineTerrainEnvelope.formation(mine, plan.surface(), plan.facing()));
            }
            if (!MineProgressionService.isMineActive(overworld, mine)) failures.add(mine.id() + " still building at ServerStarted");
            var entrance = AuthoredLocationAuthority.current(server,
                MineAuthoredLocationDefinitions.definitionId(mine)).orElse(null);
            // Without a committed entrance, the remaining checks for this mine are skipped.
            if (entrance == null) { failures.add(mine.id() + " has no committed entrance"); continue; }
            // Keys are packed chunk longs; getChunk on each forces every planned chunk to load
            // before the passage check.
            for (var packed : plan.chunks().keySet()) {
                var chunk = new ChunkPos(packed);
                surfaceLevel.getChunk(chunk.x, chunk.z);
            }
            MinePortalLayout.requirePassage(surfaceLevel, level, plan.surface(), plan.facing());
            // The marker lives in the mine level two blocks above the entrance; a diamond block
            // here on reload shows the architecture was not regenerated.
            var signal = plan.surface().above(2);
            var firstOre = plan.deposits().getFirst();
            // Missing entries come back as an empty compound; the fresh phase replaces it below
            // anyway.
            var record = saved.getCompound(mine.path());
            if (reload) {
                if (record.getLong("entrance") != plan.surface().asLong()) failures.add(mine.id() + " entrance moved");
                if (!level.getBlockState(signal).is(Blocks.DIAMOND_BLOCK)) failures.add(mine.id() + " architecture rebuilt");
                // The mined ore passes only if its block is still air and the renewal nodes still
                // list that position as consumed.
                if (!level.getBlockState(firstOre.position()).isAir()
                    || MineRenewalService.nodes(level, mine).stream().noneMatch(node -> node.position().equals(firstOre.position()) && node.consumed())) {
                    failures.add(mine.id() + " extracted ore restored");
                }
            } else {
                record = new CompoundTag();
                record.putLong("entrance", plan.surface().asLong());
                for (var deposit : plan.deposits()) {
                    // On the fresh phase, every planned deposit must hold its native ore before
                    // anything is mined.
                    if (!deposit.kind().matchesNative(level.getBlockState(deposit.position()))) {
                        failures.add(mine.id() + " missing native ore " + deposit.position());
                    }
                }
            }
            for (var cache : plan.caches()) {
                var block = level.getBlockEntity(cache.position());
                // The expected loot table is looked up in the reward catalog by mine path and
                // cache id.
                var lootTable = ResourceKey.create(Registries.LOOT_TABLE,
                    ResourceLocation.parse(MineRewardCacheCatalog.forMine(mine.path()).cache(cache.id()).lootTableId(mine.path())));
                if (block == null || !LootrContainerConversionService.isLootContainerWithTable(level, cache.position(), lootTable)) {
                    failures.add(mine.id() + " cache is not personal Lootr");
                    continue;
                }
                var data = block.saveWithFullMetadata(level.registryAccess());
                // The full saved block-entity data must match exactly; any field change between
                // runs counts as a failure.
                if (reload && !data.equals(record.getCompound(cache.id()))) failures.add(mine.id() + " cache data changed on restart");
                if (!reload) record.put(cache.id(), data);
            }
            if (!reload) {
                // The deposit is marked consumed before the block is cleared, so renewal state and
                // world agree; flag 3 notifies neighbours and clients.
                MineDepositService.consume(level, firstOre.position(), firstOre.kind());
                level.setBlock(firstOre.position(), Blocks.AIR.defaultBlockState(), 3);
                level.setBlock(signal, Blocks.DIAMOND_BLOCK.defaultBlockState(), 3);
                // Mine records are stored only on the fresh phase; on reload the loaded records
                // stay as they were.
                saved.put(mine.path(), record);
            }
        }

        // A fixed UUID keeps the same player identity across both runs, since saved visits are
        // keyed by it.
        var player = SmokeActions.preparePlayer(overworld,
            UUID.fromString("69909209-2000-4000-9000-000000000001"), "MineSmoke");
        if (reload) {
            // A missing checkpoint is thrown at once rather than collected, because no player-side
            // check could be meaningful without it.
            if (!saved.contains("player_persistent", Tag.TAG_COMPOUND)) {
                throw new IllegalStateException("Missing saved smoke player checkpoint");
            }
            // Saved persistent data is merged back before quests are reinitialised, restoring
            // accepted contracts and tracking.
            player.getPersistentData().merge(saved.getCompound("player_persistent"));
            QuestService.initializePlayer(player);
        }
        for (var plan : plans) {
            var mine = plan.mine();
            // Travel checks run only for mines whose dimension is the overworld.
            if (!mine.dimension().equals(overworld.dimension().location())) continue;
            var entrance = AuthoredLocationAuthority.current(server,
                MineAuthoredLocationDefinitions.definitionId(mine)).orElseThrow();
            var safe = entrance.requireAnchor(LocationAnchorRole.SAFE_ARRIVAL);
            // On the fresh phase, a clear quest already held would mean the visit depended on a
            // contract, which this check rejects.
            if (!reload && QuestProgress.hasQuest(player, mine.clearQuestId())) {
                failures.add(mine.id() + " smoke visit already depends on a quest");
            }
            if (reload && !FastTravelWorldData.get(overworld).hasVisited(player.getUUID(), entrance.key())) {
                failures.add(mine.id() + " saved visit lost");
            }
            player.moveTo(safe.getX() + 0.5D, safe.getY(), safe.getZ() + 0.5D);
            FastTravelService.discoverLocation(player, entrance.key());
            if (!FastTravelWorldData.get(overworld).hasVisited(player.getUUID(), entrance.key())) {
                failures.add(mine.id() + " visit not recorded");
            }
            // The player starts with exactly one teleport stone; a count of zero after travel
            // means the stone was spent and arrival accepted.
            player.getInventory().clearContent();
            player.getInventory().add(new ItemStack(TravelItems.TELEPORT_STONE_1.get()));
            // Moving to the shared spawn first makes the trip start away from the entrance.
            player.moveTo(overworld.getSharedSpawnPos().getX(), overworld.getSharedSpawnPos().getY(), overworld.getSharedSpawnPos().getZ());
            FastTravelService.travel(player, entrance.key().definitionId());
            if (player.getInventory().countItem(TravelItems.TELEPORT_STONE_1.get()) != 0) failures.add(mine.id() + " arrival rejected");
        }

        // Only the fresh phase accepts contracts here, and the returned player replaces the
        // current one; on reload the contracts come from the merged checkpoint.
        if (!reload) player = MineSiteSpacingSmoke.acceptContracts(overworld, entrance -> { });
        for (var plan : plans) {
            var mine = plan.mine();
            if (QuestProgress.status(player, mine.clearQuestId()) != QuestStatus.ACTIVE) failures.add(mine.id() + " accepted contract lost");
            QuestService.setTrackedQuest(player, mine.clearQuestId());
            // Guidance is checked only for mines in the player's current dimension whose quest is
            // not awaiting an NPC turn-in; any Throwable is recorded instead of propagated.
            if (mine.dimension().equals(player.level().dimension().location()) && !QuestService.isAwaitingNpcTurnIn(player, mine.clearQuestId())) {
                try {
                    MinePortalSmoke.verifyGuidance(player, mine,
                        MinePortalLayout.portal(plan.surface(), plan.facing(), false), true);
                } catch (Throwable error) {
                    failures.add(mine.id() + " persisted portal guidance: " + error);
                }
            }
            var target = QuestProgress.target(player, mine.clearQuestId()).orElse(null);
            // The target must be in the mine's dimension and within squared distance 1 of the
            // entrance: one block straight up gives 1 and passes, one block diagonally gives 2 and
            // fails.
            if (!QuestService.isAwaitingNpcTurnIn(player, mine.clearQuestId())
                && (target == null || !target.dimension().equals(mine.dimension())
                || new net.minecraft.core.BlockPos(target.x(), target.y(), target.z()).distSqr(plan.surface()) > 1.0D)) {
                failures.add(mine.id() + " tracking did not immediately return the committed entrance");
            }
        }

        // The portal smoke runs only on the fresh phase; the ecology smoke runs in both and shares
        // the saved tag.
        if (!reload) MinePortalSmoke.verify(server, player, failures);
        MineEcologySmoke.verify(server, reload, saved, failures);
        // Evidence is written only after this point, so any failure leaves the file unchanged.
        if (!failures.isEmpty()) throw new IllegalStateException("MINE_CHUNK_WORLDGEN_SMOKE FAIL " + failures);
        if (!reload && Boolean.getBoolean("megamining.mutantGuardSmoke")) MineMutantGuardSmoke.verify(server, player);

        // A copy of the player's persistent data becomes the reload checkpoint; both phases
        // overwrite the file.
        saved.put("player_persistent", player.getPersistentData().copy());
        try {
            NbtIo.writeCompressed(saved, EVIDENCE);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        MegaMining.LOGGER.info("MINE_CHUNK_WORLDGEN_SMOKE PASS phase={} all four ready before first gameplay tick; NPC contracts; immediate tracking; caches; extraction; visits",
            reload ? "reload" : "fresh");
        // The server is left running only when the lair worldgen smoke is also enabled.
        if (!Boolean.getBoolean("megadragons.lairWorldgenSmoke")) server.halt(false);
    }
}
