/*
 * Drives megamining's server-side behaviour through a single dedicated-server launcher shared by
 * all tests. The tests cover status and site commands, chunk-generated mines with their deposits,
 * Lootr caches and lift portals, deposit-breaking rules, resident spawning and reset, the foreman
 * contract and its renewal, registry contents and spawn gating. Most tests begin with
 * MinePortalService.plan for a mine, which yields the surface site, facing, interior origin,
 * deposits and caches, and then check the matching blocks or entities in the surface or interior
 * level. The server, player and world data persist from test to test, so tests allow for state
 * left by others, such as deposits already mined, and several tick the launcher so scheduled work
 * can run.
 */
package com.elneren.megamining.mine;

import static org.junit.jupiter.api.Assertions.*;

import com.elneren.megacore.network.NpcDialogueChoicePayload;
import com.elneren.megacore.npc.NpcInteractionService;
import com.elneren.megacore.npc.SurvivorNpcEntity;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestStatus;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs of megamining that run on the stand-in server, through the mod's own code. */
class MiningJobsTest {
    private static Launcher launcher;
    private static MinecraftServer server;
    /**
     * The one player the launcher provides. Tests move it between levels and game modes without
     * restoring it, so each test that depends on its position or mode sets them itself.
     */
    private static ServerPlayer player;

    @BeforeAll
    static void start() {
        launcher = Launcher.start(Dist.DEDICATED_SERVER);
        server = launcher.server();
        player = launcher.player();
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    /**
     * Resolves the mine's interior level from its interior dimension id. If the server has no such
     * level it returns null, and the caller then fails with a NullPointerException.
     */
    private static ServerLevel interior(AuthoredMineDefinition mine) {
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, mine.interiorDimension()));
    }

    @Test
    void statusListsTheOldIronLedgerAndEveryCatalogMine() {
        // The plain status command reports the legacy old iron mine in its header line, followed
        // by one catalog line for each other mine.
        String status = launcher.run("megamining status");
        assertTrue(status.startsWith("message.megamining.mine.status ACTIVE"), status);
        // Legacy mines are skipped because they appear only in the header. Every other mine needs
        // its own catalog_status line with its id, ACTIVE and its surface dimension.
        for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
            if (!mine.legacyOldIron()) assertTrue(status.contains("catalog_status " + mine.id() + " ACTIVE " + mine.dimension()), status);
        }
        // The test subcommand's status for old_iron_mine must give exactly the same text as the
        // plain status command.
        assertEquals(status, launcher.run("megamining test old_iron_mine status"));
    }

    @Test
    void siteCommandsPreviewOrRefuse() {
        // The preview text begins with the planned surface position in short form, x, y and z
        // separated by commas, so the site comes from the plan and not from the player's position.
        MineChunkWorldgen.Plan plan = MinePortalService.plan(server, AuthoredMineDefinition.OLD_IRON_MINE);
        // The built mine's own site is previewed; the stand-in ground gives the player's spot no safe approach.
        assertTrue(launcher.run("megamining bootstrap old_iron_mine preview")
                .startsWith("message.megamining.mine.site_preview " + plan.surface().toShortString()));
        // Each refusal returns only its message key: no safe approach from the player's spot, no
        // legacy mine to migrate, and no source to relocate from.
        assertEquals("message.megamining.mine.unsafe_approach", launcher.run("megamining test old_iron_mine preview"));
        assertEquals("message.megamining.mine.no_legacy", launcher.run("megamining migrate old_iron_mine preview"));
        assertEquals("message.megamining.mine.no_relocation_source", launcher.run("megamining relocate old_iron_mine preview"));
    }

    @Test
    void chunkGenerationWritesEveryMineWithItsOresAndPortals() {
        for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
            MineChunkWorldgen.Plan plan = MinePortalService.plan(server, mine);
            ServerLevel interior = interior(mine);
            for (OldIronMineLayout.Deposit deposit : plan.deposits()) {
                // JUnit does not promise a test order, and the lift-portal test mines the first
                // deposit, so consumed cells are skipped here rather than failed.
                if (MineWorldData.get(interior).isConsumed(deposit.position())) continue; // mined by another test
                // Only the block of the deposit's native state is compared, so block-state
                // properties can differ. The deposit id serves as the failure message.
                assertTrue(interior.getBlockState(deposit.position()).is(deposit.kind().nativeState().getBlock()), deposit.id());
            }
            for (MineRewardCachePlan cache : plan.caches()) {
                // resolveBlockEntity gives Lootr's view of the block entity; a null result means
                // the cache position holds no Lootr container.
                var lootr = noobanidus.mods.lootr.common.api.LootrAPI.resolveBlockEntity(interior.getBlockEntity(cache.position()));
                assertNotNull(lootr, "personal Lootr cache " + cache.id());
                var table = lootr.getInfoLootTable();
                // Only tables in megamining's own namespace must resolve to a real table; caches
                // naming other tables are checked only for existing.
                if (table.location().getNamespace().equals("megamining")) {
                    // The reloadable registry returns LootTable.EMPTY for an id it does not know,
                    // so an identical result means the table is missing.
                    assertNotSame(LootTable.EMPTY, server.reloadableRegistries().getLootTable(table), "main reward table " + table.location());
                }
            }
            ServerLevel surface = server.getLevel(ResourceKey.create(Registries.DIMENSION, mine.dimension()));
            // The boolean picks the surface side (false) or the interior side (true). Both are
            // derived from the same surface site and facing, so together they form one lift.
            assertTrue(surface.getBlockState(MinePortalLayout.portal(plan.surface(), plan.facing(), false)).is(MegaMiningBlocks.MINE_LIFT_PORTAL.get()));
            assertTrue(interior.getBlockState(MinePortalLayout.portal(plan.surface(), plan.facing(), true)).is(MegaMiningBlocks.MINE_LIFT_PORTAL.get()));
        }
    }

    @Test
    void featureWritesIntoMineCellsAreRefusedOutsideTheMine() {
        MineChunkWorldgen.Plan plan = MinePortalService.plan(server, AuthoredMineDefinition.OLD_IRON_MINE);
        BlockPos cell = plan.deposits().getFirst().position();
        ServerLevel interior = interior(AuthoredMineDefinition.OLD_IRON_MINE);
        // A world-generation region over the chunk that holds the first deposit, written to the
        // way a feature would write during generation.
        WorldGenRegion region = new WorldGenRegion(interior, null, null, interior.getChunk(cell));
        // A write into the deposit cell is refused and returns false, while the same write 40
        // blocks higher succeeds, so the refusal is tied to the mine's cells.
        assertFalse(region.setBlock(cell, Blocks.STONE.defaultBlockState(), 3));
        assertTrue(region.setBlock(cell.above(40), Blocks.STONE.defaultBlockState(), 3));
    }

    @Test
    void liftPortalLeadsIntoTheMineWhereADepositDropsItsOreAndACacheOpensThenBackUp() {
        AuthoredMineDefinition mine = AuthoredMineDefinition.OLD_IRON_MINE;
        MineChunkWorldgen.Plan plan = MinePortalService.plan(server, mine);
        ServerLevel overworld = server.overworld();
        // Survival mode makes destroyBlock go through normal survival breaking, with tool checks
        // and item drops.
        player.setGameMode(GameType.SURVIVAL);
        BlockPos portal = MinePortalLayout.portal(plan.surface(), plan.facing(), false);
        // The player is centred on the surface portal block, and a single tick is enough for the
        // lift to carry it into the interior.
        player.teleportTo(overworld, portal.getX() + 0.5, portal.getY(), portal.getZ() + 0.5, 0, 0);
        launcher.tick(1);
        assertEquals(mine.interiorDimension(), player.level().dimension().location());
        // The player must land on the interior-side arrival position that the layout computes from
        // the same site and facing.
        assertEquals(MinePortalLayout.arrival(plan.surface(), plan.facing(), true), player.blockPosition());
        ServerLevel interior = interior(mine);

        OldIronMineLayout.Deposit deposit = plan.deposits().getFirst();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_PICKAXE));
        // The deposit's consumed flag is read through the overworld's mine data, before and after
        // the break.
        assertFalse(MineWorldData.get(overworld).isConsumed(deposit.position()));
        assertTrue(player.gameMode.destroyBlock(deposit.position()));
        assertTrue(MineWorldData.get(overworld).isConsumed(deposit.position()));
        // A raw iron item entity must be found within one block around the broken deposit.
        assertTrue(interior.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, new AABB(deposit.position()).inflate(1))
                .stream().anyMatch(drop -> drop.getItem().is(Items.RAW_IRON)), "the deposit drops its ore");

        // Picks the first cache whose Lootr table is in megamining's namespace; orElseThrow fails
        // the test if no such cache exists.
        MineRewardCachePlan cache = plan.caches().stream().filter(c -> {
            var lootr = noobanidus.mods.lootr.common.api.LootrAPI.resolveBlockEntity(interior.getBlockEntity(c.position()));
            return lootr != null && lootr.getInfoLootTable().location().getNamespace().equals("megamining");
        }).findFirst().orElseThrow();
        // With an empty hand, using the cache's top face opens the container instead of using an
        // item on it.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.gameMode.useItemOn(player, interior, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(cache.position()), Direction.UP, cache.position(), false));
        // assertInstanceOf both checks that a chest menu is open and returns it already cast.
        var menu = assertInstanceOf(net.minecraft.world.inventory.ChestMenu.class, player.containerMenu);
        var items = menu.getContainer();
        assertTrue(java.util.stream.IntStream.range(0, items.getContainerSize()).anyMatch(slot -> items.getItem(slot).is(Items.GOLDEN_APPLE)),
                "the cache holds its table's loot");
        player.closeContainer();

        launcher.tick(20);
        BlockPos back = MinePortalLayout.portal(plan.surface(), plan.facing(), true);
        // Stepping onto the interior-side portal must bring the player back to the overworld's
        // arrival spot beside the surface portal.
        player.teleportTo(interior, back.getX() + 0.5, back.getY(), back.getZ() + 0.5, 0, 0);
        launcher.tick(1);
        assertEquals(Level.OVERWORLD, player.level().dimension());
        assertEquals(MinePortalLayout.arrival(plan.surface(), plan.facing(), false), player.blockPosition());
    }

    @Test
    void spawnEggPlacesASandboxResidentBoundToNoTerminal() {
        ServerLevel level = server.overworld();
        // A stone floor is placed at a fixed spot, and the player stands two blocks east of it in
        // survival, so the egg is used up.
        BlockPos floor = new BlockPos(300, 70, 300);
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        player.teleportTo(level, 302.5, 71, 300.5, 0, 0);
        player.setGameMode(GameType.SURVIVAL);
        ItemStack egg = new ItemStack(MegaMiningItems.spawnEgg(MineResidentArchetype.GALLERY_WEAVER).get());
        player.setItemInHand(InteractionHand.MAIN_HAND, egg);
        player.gameMode.useItemOn(player, level, egg, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
        // Only mobs that MineResidentBinding counts as managed, within three blocks of the floor,
        // are counted; exactly one must exist.
        var residents = level.getEntitiesOfClass(Mob.class, new AABB(floor).inflate(3), MineResidentBinding::isManaged);
        assertEquals(1, residents.size());
        // An empty terminal id means the egg's resident is bound to no terminal.
        assertEquals("", MineResidentBinding.terminalId(residents.getFirst()));
        assertTrue(egg.isEmpty(), "the egg is used up once the body is in the level");
    }

    @Test
    void legacyDepositsRefuseCreativeAndWrongToolBreaksWithoutConsuming() {
        ServerLevel interior = interior(AuthoredMineDefinition.OLD_IRON_MINE);
        // A deposit is placed by hand outside any planned layout, and the hand is emptied so the
        // survival break below counts as the wrong tool.
        BlockPos pos = new BlockPos(0, 100, 0);
        interior.setBlock(pos, MegaMiningBlocks.IRON_DEPOSIT.get().defaultBlockState(), 3);
        player.teleportTo(interior, 0.5, 101, 2.5, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Drains the messages received so far, so the list checked below holds only this test's
        // two refusals, in order.
        player.takeReceivedMessages();
        player.setGameMode(GameType.CREATIVE);
        // The creative break is refused first with mine_protected; then the bare-hand survival
        // break is refused with wrong_tool, and the block stays in place.
        assertFalse(player.gameMode.destroyBlock(pos));
        player.setGameMode(GameType.SURVIVAL);
        assertFalse(player.gameMode.destroyBlock(pos));
        assertEquals(java.util.List.of("message.megamining.mine_protected", "message.megamining.wrong_tool"),
                player.takeReceivedMessages().stream().map(Component::getString).toList());
        assertTrue(interior.getBlockState(pos).is(MegaMiningBlocks.IRON_DEPOSIT.get()));
    }

    @Test
    void residentSpawnsWhileAPlayerIsNearIsDefeatedOnDeathAndTheCommandsShowAndResetIt() {
        // At first the resident is UNSEEN, and resetting it then only reports already_unseen.
        assertTrue(launcher.run("megamining resident status").startsWith("message.megamining.ore_maw.status UNSEEN"));
        assertEquals("message.megamining.ore_maw.already_unseen", launcher.run("megamining resident reset"));
        MineChunkWorldgen.Plan plan = MinePortalService.plan(server, AuthoredMineDefinition.OLD_IRON_MINE);
        ServerLevel interior = interior(AuthoredMineDefinition.OLD_IRON_MINE);
        // Rebuilds the layout from the plan's interior origin and facing to find the ore-eater
        // terminal and its resident spawn point.
        OldIronMineLayout.Terminal terminal = OldIronMineLayout.create(plan.interior(), plan.facing()).terminals().stream()
                .filter(t -> t.id().equals(MineResidentService.ORE_EATER_TERMINAL)).findFirst().orElseThrow();
        BlockPos spawn = terminal.residentSpawn();
        player.teleportTo(interior, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0);
        player.setGameMode(GameType.SURVIVAL);
        // Ten ticks with the player standing at the spawn point let the resident service spawn its
        // resident.
        launcher.tick(10);
        MineResidentData.ResidentRecord record = MineResidentService.status(interior);
        assertEquals(MineResidentData.ResidentState.ALIVE, record.state());
        Mob worm = (Mob) interior.getEntity(record.entityUuid());
        // The resident must be an Ice and Fire death worm whose scale has been set to exactly 0.5.
        assertTrue(worm instanceof com.iafenvoy.iceandfire.entity.DeathWormEntity dw && dw.getDeathwormScale() == 0.5F, "scale normalized");
        assertTrue(MineResidentBinding.matchesTerminal(worm, MineResidentService.ORE_EATER_TERMINAL));
        // Ten thousand damage credited as a player attack kills the worm; the record becomes
        // DEFEATED without any further tick.
        worm.hurt(interior.damageSources().playerAttack(player), 10_000F);
        assertEquals(MineResidentData.ResidentState.DEFEATED, MineResidentService.status(interior).state());
        assertTrue(launcher.run("megamining resident status").startsWith("message.megamining.ore_maw.status DEFEATED"));
        // Resetting a defeated resident reports reset and puts its state back to UNSEEN.
        assertEquals("message.megamining.ore_maw.reset", launcher.run("megamining resident reset"));
        assertEquals(MineResidentData.ResidentState.UNSEEN, MineResidentService.status(interior).state());
    }

    @Test
    void soulQuarryCoalAndIronModesStayReservedForTheMines() {
        BlockPos quarry = new BlockPos(10, 64, 10);
        // At an overworld quarry position the gate refuses the coal and iron modes but still
        // allows stone.
        assertFalse(com.elneren.megacompanions.api.SoulQuarryProductionGate.allows(server.overworld(), quarry, "coal"));
        assertFalse(com.elneren.megacompanions.api.SoulQuarryProductionGate.allows(server.overworld(), quarry, "iron"));
        assertTrue(com.elneren.megacompanions.api.SoulQuarryProductionGate.allows(server.overworld(), quarry, "stone"));
    }

    @Test
    void foremanStandsInTheScoutRoomAndRefusesChoicesItDidNotOffer() {
        // Runs 100 ticks before looking for the foreman within four blocks of the scout room's NPC
        // home.
        launcher.tick(100);
        BlockPos home = MineScoutRoomService.npcHome(server.overworld());
        assertEquals(1, server.overworld().getEntitiesOfClass(com.elneren.megacore.npc.SurvivorNpcEntity.class,
                new AABB(home).inflate(4), npc -> MineForemanNpcRole.ID.equals(npc.roleId())).size());
        // A new role object is asked directly, apart from the entity; its dialogue and choice
        // handling depend only on the player.
        var foreman = new MineForemanNpcRole();
        assertTrue(foreman.dialogue(player).options().stream().anyMatch(option -> option.id().equals("leave")));
        // Leaving gives NpcActionResult.none(), compared by equals.
        assertEquals(com.elneren.megacore.npc.NpcActionResult.none(), foreman.handleChoice(player, "leave"));
        // Unknown mine ids and a choice that was never offered all fail with the unavailable
        // reason key; the choice is used as the failure message.
        for (String choice : java.util.List.of("finish_clear:no_such_mine", "accept_clear:no_such_mine", "dig")) {
            assertEquals("screen.megacore.dialogue.failure_unavailable", foreman.handleChoice(player, choice).reasonKey(), choice);
        }
    }

    @Test
    void foremanContractRunsFromOfferThroughTurnInToARepeatThatRenewsTheMine() {
        launcher.tick(100);
        ServerLevel overworld = server.overworld();
        var foreman = overworld.getEntitiesOfClass(SurvivorNpcEntity.class,
                new AABB(MineScoutRoomService.npcHome(overworld)).inflate(4), npc -> MineForemanNpcRole.ID.equals(npc.roleId())).getFirst();
        player.teleportTo(overworld, foreman.getX() + 1, foreman.getY(), foreman.getZ(), 0, 0);
        AuthoredMineDefinition mine = AuthoredMineDefinition.SILVER_CLAIM;
        var quest = mine.clearQuestId();
        // Checks that the choice is among the offered options first, then opens the interaction
        // with the foreman entity and sends the choice payload through the interaction service, as
        // a client would.
        java.util.function.Consumer<String> choose = choice -> {
            assertTrue(new MineForemanNpcRole().dialogue(player).options().stream().anyMatch(option -> option.id().equals(choice)), choice);
            NpcInteractionService.open(player, foreman);
            NpcInteractionService.choose(player, new NpcDialogueChoicePayload(
                    foreman.getId(), MineForemanNpcRole.ID.toString(), choice));
        };
        // Accepting the contract makes the quest ACTIVE and marks the mine as revealed in the
        // catalog.
        choose.accept("accept_clear:" + mine.path());
        assertEquals(QuestStatus.ACTIVE, QuestProgress.status(player, quest));
        assertTrue(MineCatalogData.get(overworld).entry(mine).revealed());
        // Each terminal's resident is marked defeated directly with a random UUID, and progression
        // is told of it, instead of fighting each resident.
        for (AuthoredMineDefinition.TerminalSpec terminal : mine.terminals()) {
            MineResidentData.get(overworld).markDefeated(terminal.residentKey(mine), UUID.randomUUID());
            MineProgressionService.onResidentDefeated(overworld, terminal.residentKey(mine));
        }
        choose.accept("finish_clear:" + mine.path());
        assertTrue(QuestProgress.everCompleted(player, quest));
        choose.accept("accept_clear:" + mine.path()); // the repeat contract asks for a renewal
        assertTrue(MineRenewalService.pending(overworld, mine));
        // The repeat contract starts the quest again with its progress back at zero.
        assertEquals(0, QuestProgress.current(player, quest));
        // Ticks at most 200 times, stopping as soon as the renewal is no longer pending.
        for (int i = 0; i < 200 && MineRenewalService.pending(overworld, mine); i++) launcher.tick(1);
        assertFalse(MineRenewalService.pending(overworld, mine));
        // After renewal, none of the mine's residents may still be recorded as DEFEATED.
        for (AuthoredMineDefinition.TerminalSpec terminal : mine.terminals()) {
            assertNotEquals(MineResidentData.ResidentState.DEFEATED, MineResidentData.get(overworld).record(terminal.residentKey(mine)).state());
        }
    }

    @Test
    void constructionFillsTheBlockItemAndBiomeModifierRegistries() {
        // Block ids in megamining's namespace; exactly 14 of them end in _deposit, and the lift
        // portal and support socket must be among them.
        var blocks = net.minecraft.core.registries.BuiltInRegistries.BLOCK.keySet().stream().filter(id -> id.getNamespace().equals("megamining")).toList();
        assertEquals(14, blocks.stream().filter(id -> id.getPath().endsWith("_deposit")).count());
        assertTrue(blocks.containsAll(java.util.List.of(MegaMiningBlocks.MINE_LIFT_PORTAL.getId(), MegaMiningBlocks.SUPPORT_SOCKET.getId())));
        // Each of the 15 resident archetypes must have a registered spawn egg; the archetype id is
        // used as the failure message.
        for (MineResidentArchetype archetype : MineResidentArchetype.values()) {
            assertNotNull(MegaMiningItems.spawnEgg(archetype).get(), archetype.id());
        }
        assertEquals(15, MineResidentArchetype.values().length);
        // The mine_ecology biome modifier serializer must be registered in NeoForge's registry.
        assertNotNull(net.neoforged.neoforge.registries.NeoForgeRegistries.BIOME_MODIFIER_SERIALIZERS
                .get(net.minecraft.resources.ResourceLocation.parse("megamining:mine_ecology")));
    }

    @Test
    void alexsCavesMobsSpawnOnlyByCommandOrEgg() {
        ServerLevel level = server.overworld();
        // A vesper is refused when it comes from a spawner but allowed by command. A troll from a
        // spawner stays allowed, so the refusal applies only to the listed mobs.
        Mob vesper = (Mob) net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.get(
                net.minecraft.resources.ResourceLocation.parse("alexscaves:vesper")).create(level);
        Mob troll = (Mob) net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.get(
                net.minecraft.resources.ResourceLocation.parse("iceandfire:troll")).create(level);
        var spawner = net.minecraft.world.entity.MobSpawnType.SPAWNER;
        assertFalse(net.neoforged.neoforge.event.EventHooks.checkSpawnPositionSpawner(vesper, level, spawner, null, null));
        assertTrue(net.neoforged.neoforge.event.EventHooks.checkSpawnPositionSpawner(vesper, level, net.minecraft.world.entity.MobSpawnType.COMMAND, null, null));
        assertTrue(net.neoforged.neoforge.event.EventHooks.checkSpawnPositionSpawner(troll, level, spawner, null, null));
    }
}
