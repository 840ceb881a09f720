/*
 * Runs a server-side smoke scenario, turned on by either of two system properties, that checks the
 * authored mines are built before their contracts are taken and then drives the old iron mine
 * through one full contract and a renewal. A tick listener polls every 20th server tick in two
 * phases. The first phase seeds obstructions into mines still preparing and waits until every mine
 * is active. It then accepts every contract at the foreman, verifying each mine just before its
 * acceptance, snapshots the old iron mine, kills its residents, strips its ore, turns the contract
 * in and accepts it again. The second phase waits for renewal and compares the world against those
 * snapshots. Static fields carry state between polls, and any failed check throws
 * IllegalStateException.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationLifecycle;
import com.elneren.megacore.network.NpcDialogueChoicePayload;
import com.elneren.megacore.npc.NpcContent;
import com.elneren.megacore.npc.NpcDialogue;
import com.elneren.megacore.npc.NpcDialogueBodyRegistry;
import com.elneren.megacore.npc.NpcInteractionService;
import com.elneren.megacore.npc.NpcRole;
import com.elneren.megacore.npc.NpcRoleRegistry;
import com.elneren.megacore.npc.SurvivorNpcEntity;
import com.elneren.megacore.quest.BossRewardChests;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.testing.SmokeActions;
import com.elneren.megacore.world.road.WildernessTerrainData;
import com.elneren.megacore.world.road.WildernessTerrainPlan;
import com.elneren.megamining.MegaMining;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Static-only holder: every piece of scenario state lives in the static fields below and is shared
 * by tick, acceptContracts and the helpers.
 */
final class MineSiteSpacingSmoke {
    /**
     * Becomes true only at the end of the first phase and selects which branch tick runs on later
     * polls.
     */
    private static boolean accepted;
    /**
     * Once set, tick returns at once, so the renewal checks and the halt happen a single time.
     */
    private static boolean complete;
    /**
     * Set by acceptContracts; createNpc, chooseQuestAction and roundTripQuestState all read it, so
     * acceptContracts must run before any of them.
     */
    private static ServerPlayer actor;
    /**
     * The foreman found or spawned by acceptContracts; it is reused for the turn-in and the repeat
     * acceptance, then discarded when the scenario completes.
     */
    private static Entity foreman;
    /**
     * Live block states of the old iron mine's architecture, recorded before renewal and keyed by
     * dimension and position so each check reads the right level.
     */
    private static Map<GlobalPos, BlockState> architecture;
    /**
     * Surface anchor captured in the first phase; the second phase requires the cave's current
     * anchor to still equal it.
     */
    private static BlockPos entrance;
    /**
     * Full-metadata NBT of each reward cache and of the earned chest; after renewal each block
     * entity must save to an equal tag.
     */
    private static final Map<GlobalPos, CompoundTag> cacheSnapshots = new HashMap<>();
    /**
     * Immutable copy of the boss reward entries whose ids start with "mining/", compared whole
     * after renewal.
     */
    private static Map<String, BossRewardChests.Reward> rewardSnapshot;
    /**
     * Positions where seedObstructions placed blocks into template air, per mine; a key being
     * present also marks that mine as already seeded.
     */
    private static final Map<AuthoredMineDefinition, List<BlockPos>> obstructions =
            new EnumMap<>(AuthoredMineDefinition.class);
    /**
     * Per mine, a diamond block placed beyond the layout's largest x, which construction must
     * leave untouched.
     */
    private static final Map<AuthoredMineDefinition, BlockPos> outside =
            new EnumMap<>(AuthoredMineDefinition.class);

    private MineSiteSpacingSmoke() {
    }

    /**
     * Returns without adding listeners unless one of the two boolean system properties is true.
     */
    static void register() {
        if (!Boolean.getBoolean("megamining.permanentCaveSmoke")
                && !Boolean.getBoolean("megacore.roadChunkSmoke")) {
            return;
        }
        NeoForge.EVENT_BUS.addListener(
                (ServerStartedEvent event) ->
                        SmokeActions.prepareWorld(event.getServer()));
        NeoForge.EVENT_BUS.addListener(MineSiteSpacingSmoke::tick);
    }

    private static void tick(ServerTickEvent.Post event) {
        // Skips nineteen of every twenty ticks and every tick after the scenario completes.
        if (complete || event.getServer().getTickCount() % 20 != 0) {
            return;
        }

        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        // Obstructions are placed while each mine is still preparing, so construction must clear them.
        if (!accepted) {
            seedObstructions(server);
        }
        // The timeout is checked after seeding and on every poll of both phases, so a renewal that
        // never finishes also fails here.
        if (server.getTickCount() > 24_000L) {
            throw new IllegalStateException("Permanent cave smoke timed out");
        }

        if (!accepted) {
            // A failed bootstrap aborts at once instead of waiting for the timeout. The first
            // mine's state comes from MineWorldData; ordered positions 1 to 3 are read from the
            // catalog.
            if (MineWorldData.get(level).state() == MineWorldData.State.FAILED) {
                throw new IllegalStateException("Iron mine failed bootstrap");
            }
            for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered().subList(1, 4)) {
                if (MineCatalogData.get(level).entry(mine).state()
                        == MineCatalogData.State.FAILED) {
                    throw new IllegalStateException("Mine failed bootstrap: " + mine);
                }
            }
            // Returns and retries on the next poll until every ordered mine is active.
            if (AuthoredMineDefinition.ordered().stream().anyMatch(mine ->
                    !MineProgressionService.isMineActive(level, mine))) {
                return;
            }
            // verifyMine is passed as the callback, so each mine's world checks run immediately
            // before its contract is accepted.
            acceptContracts(level, definition -> verifyMine(level, definition));
            // After acceptance every contract must be ACTIVE together, not just the most recent
            // one.
            for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
                require(QuestProgress.status(actor, mine.clearQuestId()) == QuestStatus.ACTIVE,
                        "Simultaneous contract hidden: " + mine);
            }
            MegaMining.LOGGER.info(
                    "PERMANENT_CAVE_SMOKE ALL_FOUR_BUILT_BEFORE_ACCEPTANCE; FOUR_SIMULTANEOUS_NPC_CONTRACTS_PASS");

            // The rest of the first phase exercises only the old iron mine.
            AuthoredMineDefinition mine = AuthoredMineDefinition.OLD_IRON_MINE;
            // The entrance lies in the overworld, the workings in the mine's interior level.
            ServerLevel interior = MineRenewalService.level(server, mine);
            MineAuthoredLocationProjection.AnchorPair anchors =
                    MineAuthoredLocationProjection.currentOldIron(server).orElseThrow();
            entrance = anchors.surface();
            Direction facing = MineGeometry.forward(anchors.surface(), anchors.interior());
            architecture = new HashMap<>();
            OldIronMineLayout.Plan geometry = OldIronMineLayout.create(anchors.interior(), facing);
            MineGuardSmoke.verify(actor, geometry.terminals().getFirst().residentSpawn());
            // The quest is tracked first, then a raw target at the foreman's block must be
            // refused. Only an IllegalStateException is caught, and rejected becomes true only
            // when its message contains the conflict text.
            QuestService.setTrackedQuest(actor, mine.clearQuestId());
            BlockPos npcPos = foreman.blockPosition();
            QuestTarget npcTarget = new QuestTarget(
                    level.dimension().location(), npcPos.getX(), npcPos.getY(), npcPos.getZ());
            boolean rejected = false;
            try {
                QuestProgress.setTarget(actor, mine.clearQuestId(), npcTarget);
            } catch (IllegalStateException expected) {
                rejected = expected.getMessage().contains("Raw authored quest coordinates conflict");
            }
            require(rejected,
                    "Objective accepted raw NPC coordinates instead of the committed mine reference");
            // Each reward cache is snapshotted before any kill or ore removal; a cache position
            // without a block entity fails the run.
            for (MineRewardCachePlan cache : geometry.rewardCaches()) {
                BlockEntity block = interior.getBlockEntity(cache.position());
                require(block != null, "Ordinary resource cache missing");
                cacheSnapshots.put(GlobalPos.of(interior.dimension(), cache.position()),
                        block.saveWithFullMetadata(level.registryAccess()));
            }
            List<OldIronMineLayout.Placement> entranceCells =
                    OldIronMineSurfaceLayout.create(entrance, facing).placements();
            ArrayList<OldIronMineLayout.Placement> cells = new ArrayList<>(entranceCells);
            cells.addAll(geometry.placements());
            // Air, chests and resource blocks are left out, so only the remaining blocks are
            // compared after renewal. The stored value is the block currently in the world, not
            // the placement's planned state.
            for (OldIronMineLayout.Placement cell : cells) {
                if (!cell.state().isAir()
                        && !(cell.state().getBlock() instanceof ChestBlock)
                        && MegaMiningBlocks.resourceKind(cell.state()) == null) {
                    // A cell from the surface layout is read from the overworld; any other cell is
                    // read from the interior level.
                    ServerLevel at = entranceCells.contains(cell) ? level : interior;
                    architecture.put(GlobalPos.of(at.dimension(), cell.position()),
                            at.getBlockState(cell.position()));
                }
            }
            // Each layout terminal is matched to its spec by id; a room with no matching spec
            // throws from orElseThrow.
            for (OldIronMineLayout.Terminal room : geometry.terminals()) {
                AuthoredMineDefinition.TerminalSpec terminal = mine.terminals().stream()
                        .filter(candidate -> candidate.id().equals(room.id()))
                        .findFirst()
                        .orElseThrow();
                String key = terminal.residentKey(mine);
                // Loads the spawn chunk before the guard is created there.
                level.getChunkAt(room.residentSpawn());
                Mob body = MineGuardSmoke.create(
                        actor, terminal.resident(), key, room.residentSpawn());
                // The body's UUID is bound as alive before the hit, so the death has a resident
                // record to move to DEFEATED.
                MineResidentData.get(level).bindAlive(key, body.getUUID());
                // A 100,000-point player attack must be accepted and must kill the guard, and the
                // resident record must then read DEFEATED.
                require(body.hurt(level.damageSources().playerAttack(actor), 100_000.0F),
                        "Native guard rejected test hit");
                require(!body.isAlive()
                                && MineResidentData.get(level).record(key).state()
                                == MineResidentData.ResidentState.DEFEATED,
                        "Real native death did not complete terminal: " + key);
                // Removes the dead body from the level.
                body.discard();
            }
            // Consumes every ore node and sets it to air, leaving nothing for the second phase to
            // find unless renewal restores it.
            for (MineWorldData.NodeSnapshot node : MineRenewalService.nodes(level, mine)) {
                MineDepositService.consume(interior, node.position(), node.kind());
                interior.setBlock(node.position(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            // After the last kill, synchronizing progress must point the objective at the
            // foreman's block, the same target refused as a raw coordinate above.
            MineProgressionService.synchronizePlayerProgress(actor, level, mine);
            require(QuestProgress.target(actor, mine.clearQuestId()).orElseThrow().equals(npcTarget),
                    "Tracked last-kill transition did not target Odrin: expected="
                            + npcTarget + ", actual=" + QuestProgress.target(actor,
                            mine.clearQuestId()));
            // The quest tag goes through a save and load and the player is reinitialized; the
            // target must still be the foreman, not the mine.
            roundTripQuestState();
            QuestService.initializePlayer(actor);
            require(QuestProgress.target(actor, mine.clearQuestId()).orElseThrow().equals(npcTarget),
                    "Reload replaced Odrin with the mine location: expected="
                            + npcTarget + ", actual=" + QuestProgress.target(actor,
                            mine.clearQuestId()));
            // Killing ordinary guards must not add any "mining/" boss reward entry.
            require(BossRewardChests.get(level).snapshot().keySet().stream()
                    .noneMatch(id -> id.startsWith("mining/")), "Normal guards created boss reward records");
            // The chest returned here is snapshotted from the overworld alongside the interior
            // caches.
            BlockPos earned = MineGuardSmoke.verifyLegacyRewards(actor, entrance);
            cacheSnapshots.put(GlobalPos.of(level.dimension(), earned), level.getBlockEntity(earned)
                    .saveWithFullMetadata(level.registryAccess()));
            rewardSnapshot = mineRewards(level);
            MegaMining.LOGGER.info("MINE_GUARD_SMOKE TRACKED_NATIVE_DEATH_TURN_IN_RELOAD_PASS");
            // Turning in must complete the contract; accepting it again must start renewal with
            // progress back at 0.
            chooseQuestAction(foreman, mine.clearQuestId(), NpcDialogue.QuestAction.TURN_IN);
            require(QuestProgress.everCompleted(actor, mine.clearQuestId()),
                    "Report did not complete first contract");
            SmokeActions.acceptQuestAtNpc(actor, foreman, mine.clearQuestId());
            require(MineRenewalService.pending(level, mine)
                            && QuestProgress.current(actor, mine.clearQuestId()) == 0,
                    "Repeat did not start a fresh objective");
            // Hands control to the renewal branch from the next poll on.
            accepted = true;
            return;
        }

        AuthoredMineDefinition mine = AuthoredMineDefinition.OLD_IRON_MINE;
        // Keeps waiting, until the timeout, while renewal is pending.
        if (MineRenewalService.pending(level, mine)) {
            return;
        }
        require(MineAuthoredLocationProjection.currentOldIron(server).orElseThrow()
                        .surface().equals(entrance),
                "Renewal relocated the cave");
        ServerLevel interior = MineRenewalService.level(server, mine);
        // Each recorded block is read from the level named in its key and must equal the snapshot
        // state.
        for (Map.Entry<GlobalPos, BlockState> cell : architecture.entrySet()) {
            require(server.getLevel(cell.getKey().dimension()).getBlockState(cell.getKey().pos())
                            .equals(cell.getValue()),
                    "Renewal changed architecture");
        }
        // Every node must be unconsumed and hold its native ore again.
        for (MineWorldData.NodeSnapshot node : MineRenewalService.nodes(level, mine)) {
            require(!node.consumed() && node.kind().matchesNative(interior.getBlockState(node.position())),
                    "Ore did not renew");
        }
        // Renewal must bring every terminal resident out of the DEFEATED state.
        for (AuthoredMineDefinition.TerminalSpec terminal : mine.terminals()) {
            String key = terminal.residentKey(mine);
            require(MineResidentData.get(level).record(key).state()
                            != MineResidentData.ResidentState.DEFEATED,
                    "Resident stayed defeated");
        }
        // A cache that vanished, or whose NBT differs in any way, including refilled contents,
        // fails the run.
        for (Map.Entry<GlobalPos, CompoundTag> cache : cacheSnapshots.entrySet()) {
            BlockEntity block = server.getLevel(cache.getKey().dimension())
                    .getBlockEntity(cache.getKey().pos());
            require(block != null && cache.getValue().equals(
                            block.saveWithFullMetadata(level.registryAccess())),
                    "Renewal replaced or refilled a resource cache: " + cache.getKey());
        }
        require(rewardSnapshot.equals(mineRewards(level)), "Renewal changed boss reward history");
        // The repeated contract must start from zero kills.
        require(QuestProgress.current(actor, mine.clearQuestId()) == 0, "Repeat inherited previous kills");
        foreman.discard();
        complete = true;
        MegaMining.LOGGER.info(
                "PERMANENT_CAVE_SMOKE RENEWAL_PASS: native ore and guards; chest NBT, reward history and geometry preserved");
        // Halts only under the cave property; with just the road property set the server keeps
        // running.
        if (Boolean.getBoolean("megamining.permanentCaveSmoke")) {
            server.halt(false);
        }
    }


    /**
     * Prepares a fixed-UUID player, completes the introduction chain, then finds a live foreman
     * among all loaded entities or spawns one. The foreman's introduction quest is turned in, and
     * each ordered mine's contract is accepted at the foreman, with beforeAccept called first for
     * that mine. Returns the prepared player, which is also kept in actor.
     */
    static ServerPlayer acceptContracts(
            ServerLevel level, Consumer<AuthoredMineDefinition> beforeAccept) {
        actor = SmokeActions.preparePlayer(
                level, UUID.fromString("69909209-2000-4000-9000-000000000001"), "MineSmoke");
        prepareIntroduction();
        foreman = StreamSupport.stream(level.getAllEntities().spliterator(), false)
                .filter(entity -> entity.isAlive() && NpcDialogueBodyRegistry.supports(entity))
                .filter(entity -> MineForemanNpcRole.ID.equals(
                        NpcDialogueBodyRegistry.roleId(entity)))
                .findFirst()
                .orElseGet(() -> createNpc(MineForemanNpcRole.ID));
        // createNpc may have moved the player to spawn, so the player is moved back to the foreman
        // before the dialogue.
        actor.moveTo(foreman.getX(), foreman.getY(), foreman.getZ());
        chooseQuestAction(foreman, MineForemanNpcRole.MEET_QUEST,
                NpcDialogue.QuestAction.TURN_IN);
        require(QuestProgress.everCompleted(actor, MineForemanNpcRole.MEET_QUEST),
                "Odrin introduction did not complete");
        for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
            beforeAccept.accept(mine);
            SmokeActions.acceptQuestAtNpc(actor, foreman, mine.clearQuestId());
        }
        return actor;
    }

    /**
     * Walks the prerequisite quest chain: a world intent activates the commander quest, opening
     * the commander's dialogue completes it, and the next quest is accepted. A PROGRESS choice at
     * the smith must complete the weapon quest, after which the foreman's introduction quest must
     * be ACTIVE. Both temporary NPCs are discarded in finally blocks, even when a check throws.
     */
    private static void prepareIntroduction() {
        QuestService.initializePlayer(actor);
        ResourceLocation meetCommander =
                ResourceLocation.parse("megabic:shelter_00_meet_commander");
        require(QuestActivationAuthority.activate(actor, new QuestActivationIntent.World(
                        meetCommander, ResourceLocation.parse("megabic:shelter_commander_proximity"))),
                "Commander proximity did not activate introduction");
        Entity commander = createNpc(ResourceLocation.parse("megabic:watch_commander"));
        try {
            NpcInteractionService.open(actor, commander);
            require(QuestProgress.everCompleted(actor, meetCommander),
                    "Mira conversation did not complete introduction");
            SmokeActions.acceptQuestAtNpc(
                    actor, commander, ResourceLocation.parse("megabic:shelter_01_meet_smith"));
        } finally {
            commander.discard();
        }
        Entity smith = createNpc(ResourceLocation.parse("megabic:town_smith"));
        ResourceLocation weapon =
                ResourceLocation.parse("megacore:warrior_01_stone_greatsword");
        try {
            chooseQuestAction(smith, weapon, NpcDialogue.QuestAction.PROGRESS);
            require(QuestProgress.everCompleted(actor, weapon),
                    "Torvin did not provide the starter weapon");
        } finally {
            smith.discard();
        }
        require(QuestProgress.status(actor, MineForemanNpcRole.MEET_QUEST) == QuestStatus.ACTIVE,
                "Starter weapon did not unlock Odrin");
    }

    /**
     * Writes the player's quest progress compound to bytes and reads it back in place of the
     * original, imitating a save and load. Reading uses an unlimited NBT size budget, and any
     * IOException is rethrown as IllegalStateException.
     */
    private static void roundTripQuestState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            NbtIo.write(actor.getPersistentData().getCompound("megacore:quest_progress"),
                    new DataOutputStream(bytes));
            CompoundTag restored = NbtIo.read(
                    new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())),
                    NbtAccounter.unlimitedHeap());
            actor.getPersistentData().put("megacore:quest_progress", restored);
        } catch (IOException exception) {
            throw new IllegalStateException("Quest save roundtrip failed", exception);
        }
    }

    /**
     * Keeps only reward entries whose id starts with "mining/" and returns an unmodifiable copy;
     * map equality ignores order, so two snapshots compare by their entries alone.
     */
    private static Map<String, BossRewardChests.Reward> mineRewards(ServerLevel level) {
        HashMap<String, BossRewardChests.Reward> result = new HashMap<>();
        BossRewardChests.get(level).snapshot().forEach((id, reward) -> {
            if (id.startsWith("mining/")) {
                result.put(id, reward);
            }
        });
        return Map.copyOf(result);
    }

    /**
     * Looks up the role, failing as a setup error if it is unknown. Configures a fresh survivor
     * body at the shared spawn raised three blocks, moves the player onto that spot and adds the
     * body to the player's level. A null body or a refused spawn also fails.
     */
    private static Entity createNpc(ResourceLocation roleId) {
        ServerLevel level = actor.serverLevel();
        NpcRole role = NpcRoleRegistry.find(roleId)
                .orElseThrow(() -> new IllegalStateException("SETUP_ERROR: missing NPC role " + roleId));
        SurvivorNpcEntity body = NpcContent.SURVIVOR_NPC.get().create(level);
        require(body != null, "SETUP_ERROR: NPC body unavailable");
        BlockPos home = level.getSharedSpawnPos().above(3);
        body.configure(role, home, 0.0F);
        actor.moveTo(home.getX(), home.getY(), home.getZ());
        require(level.addFreshEntity(body), "SETUP_ERROR: NPC body rejected");
        return body;
    }

    /**
     * Opens the NPC's dialogue and keeps the options whose quest id and quest action both match.
     * Exactly one must remain: zero or, for example, two matches fail with the count in the
     * message. The chosen option is sent as a choice payload carrying the entity id, the role id
     * and the option id.
     */
    private static void chooseQuestAction(
            Entity body, ResourceLocation quest, NpcDialogue.QuestAction action) {
        NpcInteractionService.open(actor, body);
        NpcRole role = NpcRoleRegistry.find(NpcDialogueBodyRegistry.roleId(body)).orElseThrow();
        List<NpcDialogue.Option> options = role.dialogue(actor).options().stream()
                .filter(option -> quest.equals(option.questId()) && option.questAction() == action)
                .toList();
        require(options.size() == 1,
                "SCENARIO_FAILURE: expected one " + action + " option for " + quest
                        + "; found " + options.size());
        NpcInteractionService.choose(actor, new NpcDialogueChoicePayload(
                body.getId(), role.id().toString(), options.getFirst().id()));
    }

    /**
     * Checks one built mine in its own level. It loads every chunk on the cave walk and requires a
     * world passage from the entrance to the interior. For mines other than the nether drift it
     * checks the surface terrain plan, the ground around it and the road handoff. It then checks
     * the obstruction scenario when per-chunk worldgen is off, and requires native ore at every
     * node.
     */
    private static void verifyMine(
            ServerLevel overworld, AuthoredMineDefinition mine) {
        ServerLevel level = MineRenewalService.level(overworld.getServer(), mine);
        AuthoredLocationRecord record = AuthoredLocationAuthority.current(
                overworld.getServer(), MineAuthoredLocationDefinitions.definitionId(mine))
                .orElseThrow();
        BlockPos surface = record.requireAnchor(LocationAnchorRole.ENTRANCE);
        // The legacy old iron mine takes its interior anchor from the old-iron projection; the
        // others take it from their catalog entry.
        BlockPos interior = mine.legacyOldIron()
                ? MineAuthoredLocationProjection.currentOldIron(overworld.getServer())
                        .orElseThrow().interior()
                : MineCatalogData.get(level).entry(mine).interior();
        Direction facing = MineGeometry.forward(surface, interior);
        for (BlockPos position : AuthoredCaveLayout.walk(surface, facing)) {
            level.getChunkAt(position);
        }
        MinePassageConnection.requireWorldPassage(level, surface, interior, facing);
        if (mine != AuthoredMineDefinition.NETHER_ORE_DRIFT) {
            // The entrance, its terrain and its road handoff lie in the mine's surface dimension,
            // where the frozen world plan is kept; the interior level holds only the workings.
            ServerLevel surfaceLevel = overworld.getServer().getLevel(
                    ResourceKey.create(Registries.DIMENSION, mine.dimension()));
            WildernessTerrainPlan.Formation expected = MineTerrainEnvelope.formation(mine, surface, facing);
            // The supplier throws, so resolve must find an existing plan rather than create one;
            // the mine's expected formation must be in that plan.
            WildernessTerrainPlan terrain = WildernessTerrainData.get(surfaceLevel)
                    .resolve(false, () -> {
                        throw new IllegalStateException(
                                "Smoke must not invent a terrain plan");
                    });
            require(terrain != null && terrain.formations().contains(expected),
                    "Mine formation absent from frozen world plan");
            BoundingBox box = MineTerrainEnvelope.bounds(mine, surface, facing);
            // Samples the four corners two blocks outside the envelope, three blocks below the
            // entrance. For example, a box with x from 10 to 20 is sampled at x 8 and 22, and each
            // point must be solid.
            for (int x : new int[]{box.minX() - 2, box.maxX() + 2}) {
                for (int z : new int[]{box.minZ() - 2, box.maxZ() + 2}) {
                    BlockPos ground = new BlockPos(x, surface.getY() - 3, z);
                    surfaceLevel.getChunkAt(ground);
                    require(surfaceLevel.getBlockState(ground).isSolidRender(surfaceLevel, ground),
                            "Missing generated ground outside authored shell: " + ground);
                }
            }
            // The road handoff needs a block with collision beneath it and two collision-free
            // blocks, the anchor and the one above it.
            BlockPos approach = record.requireAnchor(LocationAnchorRole.APPROACH);
            surfaceLevel.getChunkAt(approach);
            require(!surfaceLevel.getBlockState(approach.below())
                            .getCollisionShape(surfaceLevel, approach.below()).isEmpty(),
                    "Road handoff has no support");
            require(surfaceLevel.getBlockState(approach).getCollisionShape(surfaceLevel, approach).isEmpty()
                            && surfaceLevel.getBlockState(approach.above())
                            .getCollisionShape(surfaceLevel, approach.above()).isEmpty(),
                    "Road handoff is obstructed");
        }

        // The obstruction check runs only when per-chunk worldgen is off. Every seeded block must
        // have been cleared to air, and the sentinel outside the volume must still be diamond.
        if (!MineChunkWorldgen.enabled(overworld.getServer())) {
            require(obstructions.containsKey(mine), "Construction obstruction scenario missed " + mine);
            for (BlockPos position : obstructions.get(mine)) {
                require(level.getBlockState(position).isAir(),
                        "Obstruction survived template air: " + position);
            }
            require(level.getBlockState(outside.get(mine)).is(Blocks.DIAMOND_BLOCK),
                    "Construction changed a block outside its volume");
        }

        for (MineWorldData.NodeSnapshot node : MineRenewalService.nodes(level, mine)) {
            level.getChunkAt(node.position());
            require(node.kind().matchesNative(level.getBlockState(node.position())),
                    "Missing native ore: " + mine + " " + node.position());
        }
    }

    /**
     * For each mine not yet seeded whose unfinished record is PREPARING, rebuilds the same
     * template used for construction and puts four blocks into its air cells. It also places a
     * diamond sentinel beyond the layout. Mines that are not yet preparing are retried on later
     * polls, and each mine is seeded at most once.
     */
    private static void seedObstructions(MinecraftServer server) {
        for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
            if (obstructions.containsKey(mine)) continue;
            AuthoredLocationRecord record = MineAuthoredLocationProjection
                    .unfinished(server, mine).orElse(null);
            if (record == null || record.lifecycle()
                    != LocationLifecycle.PREPARING) continue;

            ServerLevel level = MineRenewalService.level(server, mine);
            BlockPos surface = record.requireAnchor(LocationAnchorRole.ENTRANCE);
            BlockPos interior = mine.legacyOldIron()
                    ? MineAuthoredLocationProjection.unfinishedOldIron(server)
                            .orElseThrow().interior()
                    : MineCatalogData.get(level).entry(mine).interior();
            Direction facing = MineGeometry.forward(surface, interior);
            // Both layout builders yield the same placement type, so the rest of the method treats
            // legacy and catalog mines alike.
            List<OldIronMineLayout.Placement> cells = mine.legacyOldIron()
                    ? OldIronMineLayout.create(interior, facing).placements()
                    : CatalogMineLayout.create(mine, interior, facing).placements();
            List<OldIronMineLayout.Placement> air = cells.stream()
                    .filter(placement -> placement.state().isAir())
                    .toList();
            // The fourth obstacle is looked up by id in the block registry from another namespace.
            List<BlockState> obstacles = List.of(
                    Blocks.OAK_LOG.defaultBlockState(),
                    Blocks.OAK_TRAPDOOR.defaultBlockState(),
                    Blocks.CHEST.defaultBlockState(),
                    BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(
                            "malum", "runewood_log")).defaultBlockState());
            ArrayList<BlockPos> positions = new ArrayList<>();
            for (int i = 0; i < obstacles.size(); i++) {
                // Counts back from the last air cell in steps of 17: with 100 air cells the
                // indices are 99, 82, 65 and 48. A template with fewer than 52 air cells throws
                // IndexOutOfBoundsException.
                BlockPos position = air.get(air.size() - 1 - i * 17).position();
                level.getChunkAt(position);
                level.setBlock(position, obstacles.get(i), Block.UPDATE_INVISIBLE);
                positions.add(position);
            }
            // Six blocks past the largest x of any placement, at the interior anchor's y and z, so
            // the sentinel is outside the layout's x range.
            BlockPos sentinel = new BlockPos(cells.stream()
                    .mapToInt(cell -> cell.position().getX()).max().orElseThrow() + 6,
                    interior.getY(), interior.getZ());
            level.getChunkAt(sentinel);
            level.setBlock(sentinel, Blocks.DIAMOND_BLOCK.defaultBlockState(),
                    Block.UPDATE_INVISIBLE);
            obstructions.put(mine, positions);
            outside.put(mine, sentinel);
        }
    }

    /**
     * Turns a failed check into an IllegalStateException carrying the reason, which aborts the
     * current tick.
     */
    private static void require(boolean value, String reason) {
        if (!value) {
            throw new IllegalStateException(reason);
        }
    }
}
