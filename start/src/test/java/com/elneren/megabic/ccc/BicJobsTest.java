/*
 * Boots one dedicated server for the whole class and drives the mods' own services as a player
 * would. It uses items and blocks, talks to NPCs and picks their dialogue choices, and sends the
 * same payloads a client sends. It then ticks the server and asserts quest statuses, placed blocks
 * and entities. The level, the player and all their quest progress are shared by every test; only
 * sneaking, inventory and queued messages are reset before each. The @Order tests run first, in
 * order, each building on the quest state the earlier ones left. Unannotated tests take JUnit's
 * default order and run after them.
 */
package com.elneren.megabic.ccc;

import static org.junit.jupiter.api.Assertions.*;

import com.elneren.megabic.content.EchoAltarBlock;
import com.elneren.megabic.content.MegaBicContent;
import com.elneren.megabic.illager.IllagerLandmarks;
import com.elneren.megabic.illager.SideBossCatalog;
import com.elneren.megabic.illager.SideBossData;
import com.elneren.megabic.illager.SideBossGeometry;
import com.elneren.megacore.quest.QuestRewardBlocks;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.npc.NpcInteractionService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestGuidanceService;
import com.elneren.megacore.quest.QuestService;
import com.kingsandmonsters.entity.OgreLord;
import net.minecraft.nbt.CompoundTag;
import com.elneren.megacore.testing.SmokeActions;
import com.elneren.megacore.world.CampaignDifficulty;
import com.elneren.megacore.world.CampaignDifficultySetupService;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import com.elneren.megacore.currency.CurrencyContent;
import com.elneren.megacore.npc.NpcMerchantMenu;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.phys.AABB;
import com.elneren.megacore.location.PreparedLocationWorldgen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.Heightmap;
import com.elneren.megabic.river.RiverMobSpawning;
import com.elneren.megacore.world.SpawnEcology;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.alchemy.AlchemyContent;
import com.elneren.megacore.network.BrewApothecaryPayload;
import com.elneren.megacompanions.content.MegaCompanionsContent;
import com.elneren.megacore.network.EquipmentTableActionPayload;
import com.elneren.megacore.upgrade.EquipmentTableContent;
import com.elneren.megacore.upgrade.EquipmentTableMenu;
import com.elneren.megacore.loot.WeaponProgressionItems;
import net.minecraft.world.inventory.ClickType;
import com.elneren.megacore.enhancement.EnhancementItems;
import com.elneren.megacore.network.TrackQuestPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** The jobs of megabic that run on the stand-in server, through the mod's own code. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BicJobsTest {
    /**
     * Static because the single server, its overworld and its one player live for the whole class
     * and carry world and quest state from test to test.
     */
    private static Launcher launcher;
    private static ServerLevel level;
    private static ServerPlayer player;

    @BeforeAll
    static void start() {
        // Started once for the class; every later call goes through this launcher's server.
        launcher = Launcher.start(Dist.DEDICATED_SERVER);
        level = launcher.server().overworld();
        player = launcher.player();
        launcher.run("gamerule doMobSpawning false"); // the jobs here need no natural mobs
    }

    @AfterAll
    static void stop() {
        // Shuts the server down after the last test.
        launcher.stop();
    }

    @BeforeEach
    void reset() {
        // Clears only the hand state, inventory and queued chat, so told() sees just this test's
        // messages. Quest progress, blocks and entities from earlier tests remain.
        player.setShiftKeyDown(false);
        player.getInventory().clearContent();
        player.takeReceivedMessages();
    }

    private static AuthoredLocationRecord location(String id) {
        // Fails with an AssertionError naming the id when no record is planned, so every call
        // doubles as an assertion that the location exists.
        return AuthoredLocationAuthority.record(launcher.server(), LocationKey.worldSingleton(ResourceLocation.parse(id)))
                .orElseThrow(() -> new AssertionError("not planned: " + id));
    }

    private static void use(BlockPos pos, ItemStack held) {
        // Writes the stack into the selected main-hand slot, replacing what was there. It then
        // right-clicks the top face at the block's centre through the server game mode; an empty
        // stack makes the click bare-handed.
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        player.gameMode.useItemOn(player, level, held, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** The player picks the inventory slot holding the item and uses it, on the block at pos or (pos null) in the air. */
    private static void useHeld(BlockPos pos, Item item) {
        // The item must already be in the inventory; the scan starts at slot 0 and takes the first
        // matching stack.
        int slot = 0;
        while (!player.getInventory().getItem(slot).is(item)) slot++;
        // Selecting the slot makes that stack the main-hand item the next call reads.
        player.getInventory().selected = slot;
        if (pos == null) player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        else player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    private static String told() {
        // Drains every queued message and joins their text with newlines; the tests look for
        // translation keys in this text.
        return String.join("\n", player.takeReceivedMessages().stream().map(Component::getString).toList());
    }

    @Test
    void newWorldPlansTheCampaignOgreCastleAndLandmarkSites() {
        // Ten named megabic sites plus every illager landmark must each have a planned record;
        // location throws on the first one that does not.
        Stream.concat(Stream.of("ogre_outpost", "ogre_kings_fort", "undead_castle", "spider_lair", "dark_tower",
                        "lookout_tower", "hound_sanctuary", "defiled_chapel", "lifestealer_crypt", "harvest_citadel")
                        .map(path -> "megabic:" + path),
                IllagerLandmarks.ENTRIES.stream().map(entry -> entry.id().toString()))
                .forEach(BicJobsTest::location);
        // The native outpost's arrival stands on the generated ground beside its bounds.
        BlockPos arrival = location("megabic:ogre_outpost").requireAnchor(LocationAnchorRole.SAFE_ARRIVAL);
        // The arrival block is air and the block below it has a sturdy top face, so a player can
        // stand there.
        assertTrue(level.getBlockState(arrival).isAir());
        assertTrue(level.getBlockState(arrival.below()).isFaceSturdy(level, arrival.below(), Direction.UP));
    }

    @Test
    void onceSetupIsConfirmedTheOutpostIsGeneratedWithOneSupplyChest() {
        // Confirming the difficulty is what lets the outpost generate. The loop polls at most 30
        // times, 10 ticks apart (300 ticks), until its current record exists.
        CampaignDifficultySetupService.choose(player, CampaignDifficulty.NORMAL);
        ResourceLocation outpost = ResourceLocation.parse("megabic:ogre_outpost");
        for (int i = 0; i < 30 && AuthoredLocationAuthority.current(launcher.server(), outpost).isEmpty(); i++) launcher.tick(10);
        // The outpost's primary anchor is its supply chest.
        BlockPos chest = AuthoredLocationAuthority.current(launcher.server(), outpost).orElseThrow()
                .requireAnchor(LocationAnchorRole.PRIMARY);
        // The cast fails if the block entity there is not a lootable container; the table must be
        // the lite bonus-chest one.
        assertEquals(ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse("megarewards:chests/bonus_chest_lite")),
                ((RandomizableContainerBlockEntity) level.getBlockEntity(chest)).getLootTable());
    }

    @Test
    void roadTerrainFreezesRoadsideSitesThatTheirChunksPlace() {
        // The encounter plan is derived from the chunk source's RandomState, so it is fixed before
        // any chunk is generated.
        CccEncounterPlan plan = CccEncounterPlan.get(level.getChunkSource().randomState());
        assertNotNull(plan);
        List<String> kinds = plan.sites().stream().map(CccEncounterPlan.Site::kind).distinct().sorted().toList();
        // Every kind in KINDS has at least one site: the sorted distinct kinds of the sites equal
        // the sorted KINDS.
        assertEquals(CccEncounterPlan.KINDS.stream().sorted().toList(), kinds);
        CccEncounterPlan.Site site = plan.sites().iterator().next();
        // Checked against the first site.
        assertTrue(CccEncounterPlan.protectsTree(level, site.origin()));
        // Shifting block coordinates right by 4 gives chunk coordinates; FULL status with load set
        // forces the chunk to generate if it has not yet.
        LevelChunk chunk = (LevelChunk) level.getChunkSource().getChunk(site.origin().getX() >> 4, site.origin().getZ() >> 4,
                ChunkStatus.FULL, true);
        // The generated chunk holds a start for the roadside structure.
        StructureStart start = chunk.getStartForStructure(level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(ResourceLocation.parse("megabic:ccc/roadside")));
        assertNotNull(start);
        // Its first piece's box equals the planned bounds, so the structure sits exactly where the
        // plan fixed it.
        assertEquals(site.bounds(), ((StructurePiece) start.getPieces().getFirst()).getBoundingBox());
    }

    @Test
    void echoAltarCyclesHelpsAndStartsOnlyUnlockedHunts() {
        // The altar goes three blocks east (+x) of the player's block.
        BlockPos altar = BlockPos.containing(player.position()).offset(3, 0, 0);
        level.setBlock(altar, MegaBicContent.ECHO_ALTAR.get().defaultBlockState(), 3);
        // A bare-handed, non-sneaking use only prints help.
        use(altar, ItemStack.EMPTY);
        assertTrue(told().contains("message.megabic.echo_altar.help"));
        // A sneaking use advances HUNT from 0 to 1.
        player.setShiftKeyDown(true);
        use(altar, ItemStack.EMPTY);
        assertEquals(1, level.getBlockState(altar).getValue(EchoAltarBlock.HUNT));
        player.setShiftKeyDown(false);
        // The lifestealer echo needs its Watch quest done: the echo is refused and kept.
        level.setBlock(altar, level.getBlockState(altar).setValue(EchoAltarBlock.HUNT, 6), 3);
        // Drains the earlier messages so the next check sees only the refusal.
        player.takeReceivedMessages();
        ItemStack echo = new ItemStack(MegaBicContent.HUNT_ECHO.get());
        use(altar, echo);
        assertTrue(told().contains("message.megabic.echo_altar.target_locked"));
        // The refused echo keeps its count of one.
        assertEquals(1, echo.getCount());
        // The door knight is open to all: the hunt starts and takes the echo.
        level.setBlock(altar, level.getBlockState(altar).setValue(EchoAltarBlock.HUNT, 0), 3);
        use(altar, echo);
        // An accepted hunt consumes the echo stack in the hand.
        assertTrue(echo.isEmpty());
    }

    @Test
    void riftsLetNoOneThroughWithoutTheirOwnInstance() {
        // Each rift is set at the player's feet.
        BlockPos at = BlockPos.containing(player.position());
        for (var rift : List.of(MegaBicContent.SPIDER_RIFT, MegaBicContent.DUNGEON_RIFT)) {
            level.setBlock(at, rift.get().defaultBlockState(), 3);
            // With no instance of its own, the rift gives no destination.
            assertNull(rift.get().getPortalDestination(level, player, at));
            // A base tick runs the player's portal processing; the player is still in the same
            // level afterwards.
            player.baseTick();
            assertEquals(level, player.level());
        }
        // Clears the last rift so later tests do not stand in it.
        level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
    }

    private static CccEncounterPlan.Site placed(String kind) {
        // Takes the first planned site of the kind; orElseThrow fails the test if the plan has
        // none.
        CccEncounterPlan.Site site = CccEncounterPlan.get(level.getChunkSource().randomState()).sites().stream()
                .filter(candidate -> candidate.kind().equals(kind)).findFirst().orElseThrow();
        // Forcing its chunk to FULL generates it, which is what places the site's contents and
        // entities.
        level.getChunkSource().getChunk(site.origin().getX() >> 4, site.origin().getZ() >> 4, ChunkStatus.FULL, true);
        return site;
    }

    @Test
    void aCampSitePlacesItsTraderWhoStaysAndSellsOneCoordinateNote() {
        CccEncounterPlan.Site caravan = placed("clown_caravan");
        // Exactly one persistent entity whose type path is zombie_clown_not_despawn stands within
        // 24 blocks of the caravan's bounds.
        assertEquals(1, level.getEntitiesOfClass(Mob.class, AABB.of(caravan.bounds()).inflate(24.0), mob -> mob.isPersistenceRequired()
                && BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getPath().equals("zombie_clown_not_despawn")).size());
        CccEncounterPlan.Site camp = placed("trader_camp");
        // Exactly one wandering trader tagged camping_trader stands within 24 blocks of the camp.
        List<WanderingTrader> traders = level.getEntitiesOfClass(WanderingTrader.class, AABB.of(camp.bounds()).inflate(24.0),
                trader -> trader.getTags().contains("camping_trader"));
        assertEquals(1, traders.size());
        WanderingTrader trader = traders.getFirst();
        // After 20 ticks the trader both requires persistence and has a home restriction, so it
        // neither despawns nor wanders off.
        launcher.tick(20);
        assertTrue(trader.isPersistenceRequired() && trader.hasRestriction());
        player.moveTo(trader.position());
        // Interacting opens an NpcMerchantMenu; the cast fails otherwise.
        assertEquals(InteractionResult.SUCCESS, player.interactOn(trader, InteractionHand.MAIN_HAND));
        MerchantOffer offer = ((NpcMerchantMenu) player.containerMenu).getOffers().getFirst();
        // The first offer costs CccTraderRole.PRICE gold coins and sells one of the two note
        // items.
        assertTrue(offer.getCostA().is(CurrencyContent.GOLD_COIN.get()));
        assertEquals(CccTraderRole.PRICE, offer.getCostA().getCount());
        assertTrue(offer.getResult().is(CccContent.LOCATION_NOTE.get()) || offer.getResult().is(CccContent.NOTE.get()));
        // Closes the menu so later tests start with the player's own inventory menu.
        player.closeContainer();
    }

    @Test
    void theKingsFortCommitsOnceItsOgreLordStandsInside() {
        ResourceLocation fort = ResourceLocation.parse("megabic:ogre_kings_fort");
        // Requests the fort's generation and polls at most 60 times, 10 ticks apart (600 ticks),
        // until its record is current.
        PreparedLocationWorldgen.request(level, fort);
        for (int i = 0; i < 60 && AuthoredLocationAuthority.current(launcher.server(), fort).isEmpty(); i++) launcher.tick(10);
        assertTrue(AuthoredLocationAuthority.current(launcher.server(), fort).isPresent());
        // The count runs over the planned structure start's bounding box; exactly one ogre lord
        // must stand inside it.
        AABB bounds = AABB.of(PreparedLocationWorldgen.plan(level, fort).orElseThrow().start().getBoundingBox());
        assertEquals(1, level.getEntities((Entity) null, bounds, entity -> BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())
                .equals(ResourceLocation.parse("kingsandmonsters:ogre_lord"))).size());
    }

    @Test
    void eachLandmarkHoldsItsTaggedNamedBoundSideBossAndSealedChestAndItsDiscoveryEndsWithTheBoss() {
        // Every catalog boss goes through the same steps, and each assertion names the site on
        // failure.
        for (SideBossCatalog.Boss boss : SideBossCatalog.ALL) {
            String site = boss.site();
            PreparedLocationWorldgen.request(level, boss.location());
            // The same 600-tick poll as the fort, per landmark.
            for (int i = 0; i < 60 && AuthoredLocationAuthority.current(launcher.server(), boss.location()).isEmpty(); i++) launcher.tick(10);
            // Fails if the landmark's anchors cannot be resolved.
            SideBossGeometry.Anchors anchors = SideBossGeometry.anchors(level, boss).orElseThrow();
            // The player walks up to the landmark: its chunks load around them, and the visit starts its discovery.
            player.teleportTo(anchors.boss().getX() + 0.5, anchors.boss().getY(), anchors.boss().getZ() + 0.5);
            var box = PreparedLocationWorldgen.plan(level, boss.location()).orElseThrow().start().getBoundingBox();
            // Loads every chunk the planned box overlaps: box coordinates shifted right by 4 give
            // the chunk range.
            for (int x = box.minX() >> 4; x <= box.maxX() >> 4; x++) for (int z = box.minZ() >> 4; z <= box.maxZ() >> 4; z++) level.getChunk(x, z);
            // The reward anchor holds a sealed reward chest.
            assertTrue(level.getBlockState(anchors.reward()).is(QuestRewardBlocks.SEALED_REWARD_CHEST.get()), site);
            // Exactly one mob carrying the boss's tag stands within 8 blocks of the boss anchor,
            // and its type is the catalog's entity.
            List<Mob> bosses = level.getEntitiesOfClass(Mob.class, new AABB(anchors.boss()).inflate(8.0), mob -> mob.getTags().contains(boss.tag()));
            assertEquals(1, bosses.size(), site);
            Mob body = bosses.getFirst();
            assertEquals(ResourceLocation.parse(boss.entity()), BuiltInRegistries.ENTITY_TYPE.getKey(body.getType()));
            // The template names the boss as it loads.
            assertEquals(Component.translatable(boss.nameKey()), body.getCustomName());
            // After 20 ticks the landmark's stored body is this mob's UUID, and the visit has made
            // the boss's quest active.
            launcher.tick(20);
            assertEquals(body.getUUID(), SideBossData.get(level).body(boss.location()));
            assertEquals(QuestStatus.ACTIVE, status(boss.quest().toString()), site);
            // 10,000 damage as a player attack kills the boss outright; 40 ticks later its quest
            // is completed.
            body.hurt(level.damageSources().playerAttack(player), 10_000F);
            launcher.tick(40);
            assertEquals(QuestStatus.COMPLETED, status(boss.quest().toString()), site);
        }
    }

    @Test
    void aSideBossCalledFromItsSummonItemStandsAtItsFullBossHealth() {
        // Pairs the first catalog boss with the first summon item.
        SideBossCatalog.Boss boss = SideBossCatalog.ALL.getFirst();
        // The heightmap gives the y above the topmost motion-blocking block, so subtracting 1
        // targets that block itself.
        BlockPos ground = new BlockPos(player.getBlockX(), level.getHeight(Heightmap.Types.MOTION_BLOCKING, player.getBlockX(), player.getBlockZ()) - 1, player.getBlockZ());
        use(ground, new ItemStack(com.elneren.megabic.illager.SideBossContent.SUMMON_ITEMS.getFirst().get()));
        launcher.tick(20);
        // getFirst throws if no mob with the boss's tag appeared within 4 blocks.
        Mob summoned = level.getEntitiesOfClass(Mob.class, new AABB(ground).inflate(4.0), mob -> mob.getTags().contains(boss.tag())).getFirst();
        // Both the maximum and the current health equal the catalog's health.
        assertEquals(boss.health(), summoned.getMaxHealth());
        assertEquals(boss.health(), summoned.getHealth());
        // Removes the summoned boss so it does not linger into later tests.
        summoned.discard();
    }

    private static QuestStatus status(String quest) {
        // Reads the player's stored status for a quest id.
        return QuestProgress.status(player, ResourceLocation.parse(quest));
    }

    private static Entity talkTo(String role) {
        // Fails unless the NPC of this role is loaded. The player is placed one block east of it
        // and interacts, as a right-click would.
        Entity npc = SmokeActions.requireLoadedNpc(level, ResourceLocation.parse(role));
        player.setPos(npc.getX() + 1, npc.getY(), npc.getZ());
        player.interactOn(npc, InteractionHand.MAIN_HAND);
        return npc;
    }

    @Test
    @Order(1)
    void shelterChainLeadsFromTheCommanderToTheSmithsWeaponOathAndBackToTheOgreRoad() {
        // Waits 100 ticks so the opening quest has started before the first check.
        launcher.tick(100);
        assertEquals(QuestStatus.ACTIVE, status("megabic:shelter_00_meet_commander"));
        Entity commander = talkTo("megabic:watch_commander");
        assertEquals(QuestStatus.COMPLETED, status("megabic:shelter_00_meet_commander"));
        // Accepts the smith quest at the commander.
        SmokeActions.acceptQuestAtNpc(player, commander, ResourceLocation.parse("megabic:shelter_01_meet_smith"));
        Entity smith = talkTo("megabic:town_smith");
        // Choosing swear_oath at the smith drives the completions checked next.
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, smith, "swear_oath"));
        // The oath ends the smith's quest and the class-weapon quest, hands over the kit and opens the mine.
        assertEquals(QuestStatus.COMPLETED, status("megabic:shelter_01_meet_smith"));
        assertEquals(QuestStatus.COMPLETED, status("megacore:warrior_01_stone_greatsword"));
        // The kit includes 64 arrows.
        assertEquals(64, player.getInventory().countItem(Items.ARROW));
        // The old iron mine quest and the return to the commander are now active.
        assertEquals(QuestStatus.ACTIVE, status("megamining:old_iron_mine"));
        assertEquals(QuestStatus.ACTIVE, status("megabic:shelter_02_return_to_commander"));
        // Talking to the commander again completes the return quest.
        talkTo("megabic:watch_commander");
        assertEquals(QuestStatus.COMPLETED, status("megabic:shelter_02_return_to_commander"));
        // Now the commander offers the ogre road as a side quest.
        SmokeActions.acceptQuestAtNpc(player, commander, ResourceLocation.parse("megabic:ogre_road_01_find_merchant"));
    }

    /** Tracks the quest in the journal, walks to its route target once it is known and stays there a moment. */
    private static void walkToTarget(String quest) {
        // Tracks the quest through the same payload handler a client would reach; handleOnServer
        // must report it handled.
        ResourceLocation id = ResourceLocation.parse(quest);
        assertTrue(NetworkRegistry.handleOnServer(player, new TrackQuestPayload(quest)));
        // Polls at most 120 times, 10 ticks apart, until the quest has a route target, then fails
        // with the quest id if it still has none.
        for (int i = 0; i < 120 && QuestProgress.target(player, id).isEmpty(); i++) launcher.tick(10);
        QuestTarget target = QuestProgress.target(player, id).orElseThrow(() -> new AssertionError("no route target: " + quest));
        // Teleports to the target block's centre and waits 20 ticks so the arrival is noticed.
        player.moveTo(target.x() + 0.5, target.y(), target.z() + 0.5);
        launcher.tick(20);
    }

    @Test
    @Order(2)
    void theCommandersWatchLeadsToTheLookoutTowerAndOnToItsGatekeeper() {
        // The campaign's towers are generated once the campaign difficulty is chosen.
        CampaignDifficultySetupService.choose(player, CampaignDifficulty.NORMAL);
        // The commander's accept_watch choice activates first_corruption, whose route target is
        // the lookout tower.
        Entity commander = talkTo("megabic:watch_commander");
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, commander, "accept_watch"));
        assertEquals(QuestStatus.ACTIVE, status("megacore:first_corruption"));
        walkToTarget("megacore:first_corruption");
        // Reaching the target completes the quest.
        assertEquals(QuestStatus.COMPLETED, status("megacore:first_corruption"));
        // The tower's gatekeeper is the next stage of the watch.
        assertEquals(QuestStatus.ACTIVE, status("megacore:missing_watch_02_gatekeeper"));
        // The gatekeeper guards the tower: the player goes back to the commander.
        player.moveTo(commander.getX() + 1, commander.getY(), commander.getZ());
    }

    @Test
    @Order(3)
    void aTestStageJumpsToTheHarvestCitadelWhoseFindingOpensItsRift() {
        // The test command jumps to act 1, stage 7, and answers with the stage's name.
        assertEquals("message.megacore.quest_test.stage_activated 1 7 Harvest Citadel", launcher.run("megacore quest 1 7"));
        // The jump marks the stages before it, such as the lifestealer stage, completed.
        assertEquals(QuestStatus.COMPLETED, status("megabic:missing_watch_18_lifestealer"));
        // The power status lines for that chapter follow the stage that was jumped to.
        assertEquals("message.megacore.power.target message.megacore.power.chapter 1 7 Lord Pumpkinhead 6 8\n"
                + "message.megacore.power.recovery_floor 6 0", launcher.run("megacore power status"));
        // Walking to the citadel's target completes the finding quest.
        walkToTarget("megabic:missing_watch_19_harvest_citadel");
        assertEquals(QuestStatus.COMPLETED, status("megabic:missing_watch_19_harvest_citadel"));
        // Lord Pumpkinhead waits through the citadel's rift; Act II opens at the commander once he falls.
        assertEquals(QuestStatus.ACTIVE, status("megabic:missing_watch_19_enter_citadel_rift"));
        // Restore undoes the jump: the watch is back at the gatekeeper stage the earlier test left
        // active.
        assertEquals("message.megacore.quest_test.restored", launcher.run("megacore quest restore"));
        assertEquals(QuestStatus.ACTIVE, status("megacore:missing_watch_02_gatekeeper"));
    }

    @Test
    @Order(4)
    void eirasFieldMedicineRunsFromBloodleafThroughHerTableAndTheFirstBatchToTheFieldTest() {
        // Opens Eira's dialogue and accepts the bloodleaf quest.
        Entity eira = talkTo("megabic:healer_eira");
        SmokeActions.acceptQuestAtNpc(player, eira, ResourceLocation.parse("megabic:field_medicine_01_find_bloodleaf"));
        // Two bloodleaf go straight into the inventory; 20 ticks let the quest see them before the
        // turn-in.
        player.getInventory().add(new ItemStack(AlchemyContent.BLOODLEAF_ITEM.get(), 2));
        launcher.tick(20);
        talkTo("megabic:healer_eira");
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, eira, "turn_in_find_bloodleaf"));
        assertEquals(QuestStatus.COMPLETED, status("megabic:field_medicine_01_find_bloodleaf"));
        // The report pays one apothecary table item.
        assertEquals(1, player.getInventory().countItem(AlchemyContent.APOTHECARY_TABLE_ITEM.get()));
        // The table the report paid for is the one the lesson asks to build: Eira takes its report and pays four bottles.
        SmokeActions.acceptQuestAtNpc(player, eira, ResourceLocation.parse("megabic:field_medicine_02_build_apothecary_table"));
        // Ticks so the held table counts toward the build quest before its report.
        launcher.tick(20);
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, eira, "turn_in_build_apothecary_table"));
        // The build report pays four glass bottles.
        assertEquals(4, player.getInventory().countItem(Items.GLASS_BOTTLE));
        // The first batch: the player sets the table down, fills it from a water bucket, opens it and brews small flasks.
        SmokeActions.acceptQuestAtNpc(player, eira, ResourceLocation.parse("megabic:field_medicine_03_first_batch"));
        // The floor is two blocks east and one below the player's feet; it is made stone with air
        // above so the table can be placed on it.
        BlockPos floor = BlockPos.containing(player.position()).offset(2, -1, 0);
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(floor.above(), Blocks.AIR.defaultBlockState(), 3);
        player.getInventory().add(new ItemStack(Items.WATER_BUCKET));
        // Placing on the floor's top face puts the table in the cleared block above.
        useHeld(floor, AlchemyContent.APOTHECARY_TABLE_ITEM.get());
        // Empties the water bucket into the table.
        useHeld(floor.above(), Items.WATER_BUCKET);
        use(floor.above(), ItemStack.EMPTY);
        // The brew payload for "small" turns the four bottles into four small flasks.
        assertTrue(NetworkRegistry.handleOnServer(player, new BrewApothecaryPayload(floor.above(), "small")));
        assertEquals(4, player.getInventory().countItem(AlchemyContent.SMALL_HEALING_FLASK.get()));
        launcher.tick(20);
        // Reports the first batch.
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, eira, "turn_in_first_batch"));
        // The field test: hurt, the player drinks a flask.
        SmokeActions.acceptQuestAtNpc(player, eira, ResourceLocation.parse("megabic:field_medicine_04_field_test"));
        // Six points of fall damage leave the player hurt so the flask can be drunk.
        player.hurt(level.damageSources().fall(), 6.0F);
        // A null position uses the flask in the air, and 60 ticks let the drink finish.
        useHeld(null, AlchemyContent.SMALL_HEALING_FLASK.get());
        launcher.tick(60);
        // One flask is used, leaving three.
        assertEquals(3, player.getInventory().countItem(AlchemyContent.SMALL_HEALING_FLASK.get()));
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, eira, "turn_in_field_test"));
        assertEquals(QuestStatus.COMPLETED, status("megabic:field_medicine_04_field_test"));
    }

    @Test
    @Order(5)
    void torvinsEquipmentTrainingRunsFromAFoundWhetstoneThroughTheTableAndTheFirstSharpeningToTheFirstRune() {
        // A whetstone placed in the inventory is enough for two ticks to activate the found-stone
        // quest.
        player.getInventory().add(new ItemStack(EnhancementItems.WHETSTONE.get()));
        launcher.tick(2);
        assertEquals(QuestStatus.ACTIVE, status("megabic:equipment_found_stone"));
        Entity torvin = talkTo("megabic:town_smith");
        // Showing the stone to Torvin completes it.
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, torvin, "equipment_found_stone"));
        assertEquals(QuestStatus.COMPLETED, status("megabic:equipment_found_stone"));
        SmokeActions.npcChoice(player, torvin, "accept_equipment_first_sharpen");
        // Accepts the table-building quest at Torvin.
        SmokeActions.acceptQuestAtNpc(player, torvin, ResourceLocation.parse("megabic:equipment_build_table"));
        // The table, made, is reported; then the first sharpening: the player sets the table down and sharpens the
        // greatsword with the whetstone.
        player.getInventory().add(new ItemStack(EquipmentTableContent.TABLE_ITEM.get()));
        // Ticks so the held table counts before its report.
        launcher.tick(20);
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, torvin, "report_equipment_build_table"));
        // Accepts the first sharpening.
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, torvin, "accept_equipment_first_sharpen"));
        // The greatsword is looked up by registry id.
        Item greatsword = BuiltInRegistries.ITEM.get(ResourceLocation.parse("megacore:weathered_greatsword"));
        player.getInventory().add(new ItemStack(greatsword));
        // The floor is two blocks west of the player and one below; it is made stone with air
        // above for the table.
        BlockPos floor = BlockPos.containing(player.position()).offset(-2, -1, 0);
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(floor.above(), Blocks.AIR.defaultBlockState(), 3);
        useHeld(floor, EquipmentTableContent.TABLE_ITEM.get());
        // Sharpens the greatsword with the whetstone on the table's sharpen tab.
        upgradeAtTable(floor.above(), greatsword, EnhancementItems.WHETSTONE.get(), EquipmentTableMenu.SHARPEN);
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, torvin, "report_equipment_first_sharpen"));
        assertEquals(QuestStatus.COMPLETED, status("megabic:equipment_first_sharpen"));
        // A found rune is shown to Torvin, who teaches its setting: the player sets it into the sharpened greatsword.
        player.getInventory().add(new ItemStack(WeaponProgressionItems.FURY_RUNE.get()));
        // Two ticks let the held rune be noticed before it is shown to Torvin.
        launcher.tick(2);
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, torvin, "equipment_found_rune"));
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, torvin, "accept_equipment_first_rune"));
        // Sets the rune into the sharpened greatsword on the runes tab.
        upgradeAtTable(floor.above(), greatsword, WeaponProgressionItems.FURY_RUNE.get(), EquipmentTableMenu.RUNES);
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, torvin, "report_equipment_first_rune"));
        // The rune report completes the first-rune quest.
        assertEquals(QuestStatus.COMPLETED, status("megabic:equipment_first_rune"));
    }

    /** Empty-handed, the player opens the equipment table, shift-clicks the weapon and the material in, picks the tab and applies. */
    private static void upgradeAtTable(BlockPos table, Item weapon, Item material, int tab) {
        // use() writes its empty stack into the selected slot, so selecting slot 8 decides which
        // slot is emptied; whatever is in slot 8 is lost.
        player.getInventory().selected = 8;
        use(table, ItemStack.EMPTY);
        // The table must open an EquipmentTableMenu.
        EquipmentTableMenu menu = assertInstanceOf(EquipmentTableMenu.class, player.containerMenu);
        for (Item item : List.of(weapon, material)) {
            int slot = 0;
            while (!player.getInventory().getItem(slot).is(item)) slot++;
            // Hotbar slots 0–8 sit at menu slots 29 onward and main-inventory slots 9–35 at menu
            // slots 2–28. For example, inventory slot 3 maps to 32 and slot 12 maps to 5.
            // QUICK_MOVE is a shift-click that moves the stack into the table.
            menu.clicked(slot < 9 ? 29 + slot : slot - 7, 0, ClickType.QUICK_MOVE, player);
        }
        // One tick before the actions.
        launcher.tick(1);
        for (int action : List.of(tab, EquipmentTableMenu.APPLY)) {
            // Sends the tab choice and then APPLY with the menu's id and current revision; each
            // must be handled.
            assertTrue(NetworkRegistry.handleOnServer(player, new EquipmentTableActionPayload(menu.containerId, menu.revision(), action)));
        }
        // 40 ticks let the upgrade finish, then the menu is closed.
        launcher.tick(40);
        player.closeContainer();
    }

    /** Puts the quests, done, into the player's saved history, as megacore reads it at login. */
    private static void history(String... quests) {
        // Works on the entries compound of the player's saved quest progress.
        CompoundTag entries = player.getPersistentData().getCompound("megacore:quest_progress").getCompound("entries");
        for (String quest : quests) {
            CompoundTag done = new CompoundTag();
            // Each quest is written as completed once with its reward already given, so no reward
            // is paid again.
            done.putString("status", "COMPLETED");
            done.putInt("completion_count", 1);
            done.putBoolean("reward_given", true);
            entries.put(quest, done);
        }
        // Re-reads the saved progress as at login, so the services see these quests as done.
        QuestService.initializePlayer(player);
    }

    /** Tracks the quest in the journal and walks to the first marker it shows. */
    private static void walkToMarker(String quest) {
        // Tracks the quest and polls at most 60 times, 10 ticks apart, until a block marker
        // appears.
        assertTrue(NetworkRegistry.handleOnServer(player, new TrackQuestPayload(quest)));
        for (int i = 0; i < 60 && QuestGuidanceService.snapshotForQuestSync(player).blockTargets().isEmpty(); i++) launcher.tick(10);
        // Teleports onto the first marker's centre and waits 20 ticks for the visit to count.
        var marker = QuestGuidanceService.snapshotForQuestSync(player).blockTargets().getFirst();
        player.moveTo(marker.x() + 0.5, marker.y(), marker.z() + 0.5);
        launcher.tick(20);
    }

    @Test
    @Order(6)
    void theKingsThreeRoyalTrialsOpenHisAudienceAndATreatySettlesTheThroneAndItsAftermath() {
        // The ogre road up to the royal writ is done in the player's saved history.
        history("megabic:ogre_road_01_find_merchant", "megabic:ogre_road_02_find_outpost", "megabic:ogre_road_03_hear_terms",
                "megabic:ogre_road_04_return_to_merchant", "megabic:ogre_king_01_royal_toll");
        // Walking to the sealed-road target completes that stage.
        walkToTarget("megabic:ogre_king_02_road_under_seal");
        assertEquals(QuestStatus.COMPLETED, status("megabic:ogre_king_02_road_under_seal"));
        // The fort's arrival lies behind its wall, in the inner court.
        assertEquals(QuestStatus.COMPLETED, status("megabic:ogre_king_03_behind_wall"));
        // The royal defence: the journal marks the lord's three trial grounds; the player stands on each in turn.
        for (int trial = 0; trial < 3; trial++) walkToMarker("megabic:ogre_king_04_royal_defence");
        // After three marker visits, each moving the journal on to the next trial ground, the
        // royal defence is completed.
        assertEquals(QuestStatus.COMPLETED, status("megabic:ogre_king_04_royal_defence"));
        // The king now receives the player, who takes the treaty: the throne is settled and its aftermath acknowledged.
        var marked = QuestGuidanceService.snapshotForQuestSync(player).entityTargets().getFirst();
        // The journal's first entity marker must resolve to an OgreLord.
        Entity king = level.getEntity(marked.entityId());
        assertTrue(king instanceof OgreLord);
        // Stands one block east of the king; the interaction must succeed.
        player.moveTo(king.getX() + 1, king.getY(), king.getZ());
        assertEquals(InteractionResult.SUCCESS, player.interactOn(king, InteractionHand.MAIN_HAND));
        // Choosing the treaty ends the throne quest; after 20 ticks the aftermath quest is
        // complete too.
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, king, "choose_ogre_treaty"));
        launcher.tick(20);
        assertEquals(QuestStatus.COMPLETED, status("megabic:ogre_king_05_price_of_throne"));
        assertEquals(QuestStatus.COMPLETED, status("megabic:ogre_king_06_after_crown"));
    }

    /** Accepts the gnome master's errand, carries the piece it asks to make and reports it. */
    private static void errand(Entity master, String action, Item made) {
        // The choice ids are built from the action name: accept_ plus the action, then turn_in_
        // plus the action.
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, master, "accept_" + action));
        // The made piece is added directly, and 20 ticks let the quest see it before the turn-in.
        player.getInventory().add(new ItemStack(made));
        launcher.tick(20);
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, master, "turn_in_" + action));
    }

    /** On a cleared stone floor, the player sets the worker station down, puts the seal in it and waits for its worker's first yield. */
    private static void putToWork(Entity master, String action, Item station, Item seal) {
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, master, "accept_" + action));
        // The site is one block below the player and 12 blocks south (+z).
        BlockPos site = BlockPos.containing(player.position()).offset(0, -1, 12);
        // Clears a 9 by 9 area around the site: the site's own layer becomes stone and the three
        // layers above it become air.
        for (BlockPos pos : BlockPos.betweenClosed(site.offset(-4, 0, -4), site.offset(4, 3, 4))) {
            level.setBlock(pos, pos.getY() == site.getY() ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
        }
        // The station goes on top of the site, and the seal is used on the station in the block
        // above.
        useHeld(site, station);
        useHeld(site.above(), seal);
        // 800 ticks give the bound worker time for its first yield before the turn-in.
        launcher.tick(800);
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, master, "turn_in_" + action));
    }

    @Test
    @Order(7)
    void theGnomeMastersBoundServantsRunFromTheHearthThroughTheSealsToTheWorkersFirstHarvestAndHaul() {
        // Runs the master's errands in sequence; each accept and turn-in choice must exist at that
        // point.
        Entity master = talkTo("megabic:gnome_master");
        errand(master, "hearth", MegaCompanionsContent.SOUL_HEARTH_ITEM.get().asItem());
        errand(master, "guard", MegaBicContent.BONE_GUARDIAN_SEAL.get());
        errand(master, "carrier", MegaBicContent.SILKEN_CARRIER_SEAL.get());
        errand(master, "farm", MegaCompanionsContent.SOUL_FARM_ITEM.get().asItem());
        errand(master, "gardener", MegaBicContent.SPROUT_GARDENER_SEAL.get());
        // The farm worked by the gardener seal completes the gardener-work quest.
        putToWork(master, "harvest", MegaCompanionsContent.SOUL_FARM_ITEM.get().asItem(), MegaBicContent.SPROUT_GARDENER_SEAL.get());
        assertEquals(QuestStatus.COMPLETED, status("megabic:bound_servants_07_gardener_work"));
        errand(master, "quarry", MegaCompanionsContent.SOUL_QUARRY_ITEM.get().asItem());
        errand(master, "gatherer", MegaBicContent.STONE_GATHERER_SEAL.get());
        // The quarry worked by the gatherer seal completes the gatherer-work quest.
        putToWork(master, "mining", MegaCompanionsContent.SOUL_QUARRY_ITEM.get().asItem(), MegaBicContent.STONE_GATHERER_SEAL.get());
        assertEquals(QuestStatus.COMPLETED, status("megabic:bound_servants_09_gatherer_work"));
    }

    @Test
    @Order(8)
    void aPlayerWhoFindsTheUndeadCastleTakesItsQuestWhichSerMarrowsFallEnds() {
        // Teleports to the castle's safe arrival and polls at most 60 times, 10 ticks apart, until
        // the note quest is active.
        BlockPos arrival = location("megabic:undead_castle").requireAnchor(LocationAnchorRole.SAFE_ARRIVAL);
        player.teleportTo(arrival.getX() + 0.5, arrival.getY(), arrival.getZ() + 0.5);
        for (int i = 0; i < 60 && status("megabic:undead_castle_note") != QuestStatus.ACTIVE; i++) launcher.tick(10);
        assertEquals(QuestStatus.ACTIVE, status("megabic:undead_castle_note"));
        // Ser Marrow is the first mob tagged ser_marrow within 96 blocks; getFirst fails if there
        // is none.
        Mob marrow = level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(96), mob -> mob.getTags().contains("ser_marrow")).getFirst();
        player.teleportTo(marrow.getX() + 1, marrow.getY(), marrow.getZ());
        // A lethal player attack; 40 ticks later the castle quest is completed.
        marrow.hurt(level.damageSources().playerAttack(player), 10_000F);
        launcher.tick(40);
        assertEquals(QuestStatus.COMPLETED, status("megabic:undead_castle_note"));
    }

    /**
     * After a night in the open by the shelter the player travels 400 blocks on to a river: the natural hostiles left
     * behind despawn, while the shelter's NPCs and a landmark's side boss, bound to its discovery, stay; by the river at night
     * hostiles come again, and megabic's river rules admit a drowned only where they accept it, so each is a resident.
     */
    @Test
    @Order(9)
    void naturalHostilesLeftBehindDespawnAndAtARiverFarOnMegabicsResidentDrownedCome() {
        // First the player visits a landmark, whose side boss megabic binds to the landmark's discovery.
        SideBossCatalog.Boss landmark = SideBossCatalog.ALL.getFirst();
        // Generates the first catalog landmark and polls up to 600 ticks for its record.
        PreparedLocationWorldgen.request(level, landmark.location());
        for (int i = 0; i < 60 && AuthoredLocationAuthority.current(launcher.server(), landmark.location()).isEmpty(); i++) launcher.tick(10);
        BlockPos resident = SideBossGeometry.anchors(level, landmark).orElseThrow().boss();
        player.teleportTo(resident.getX() + 0.5, resident.getY(), resident.getZ() + 0.5);
        // Standing at the boss anchor for 20 ticks binds the side boss, whose body is then looked
        // up by the stored UUID.
        launcher.tick(20);
        Entity sideBoss = level.getEntity(SideBossData.get(level).body(landmark.location()));
        // The camp is 48 blocks east of the world spawn; river stays null until the search finds
        // one.
        BlockPos camp = level.getSharedSpawnPos().east(48), river = null;
        // Lands the player on the top surface at the camp.
        player.teleportTo(camp.getX() + 0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, camp.getX(), camp.getZ()), camp.getZ() + 0.5);
        // Turns natural spawning on and sets night so hostiles come, polling at most 60 times, 20
        // ticks apart.
        launcher.run("gamerule doMobSpawning true");
        launcher.run("time set 14000");
        for (int i = 0; i < 60 && naturalHostiles().isEmpty(); i++) launcher.tick(20);
        // The hostiles present now are the ones to be left behind.
        List<Mob> behind = naturalHostiles();
        assertFalse(behind.isEmpty());
        // The commander, the gnome master and the bound side boss must survive the trip.
        List<Entity> staying = List.of(SmokeActions.requireLoadedNpc(level, ResourceLocation.parse("megabic:watch_commander")),
                SmokeActions.requireLoadedNpc(level, ResourceLocation.parse("megabic:gnome_master")), sideBoss);
        // Steps outward in rings of 16-block chunk steps from r = 25 (25 × 16 = 400 blocks) to 64,
        // sampling the biome at y 62. The search takes the first river sample at least 400 blocks
        // from the camp.
        for (int r = 25; r <= 64 && river == null; r++) {
            for (int dx = -r; dx <= r && river == null; dx++) {
                for (int dz = -r; dz <= r && river == null; dz++) {
                    BlockPos at = new BlockPos(camp.getX() + dx * 16, 62, camp.getZ() + dz * 16);
                    if (level.getBiome(at).is(Biomes.RIVER) && at.distSqr(camp.atY(62)) >= 400 * 400) river = at;
                }
            }
        }
        // Fails if no river lies within the search.
        assertNotNull(river);
        // Teleports onto the river's surface and sets night again.
        player.teleportTo(river.getX() + 0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING, river.getX(), river.getZ()), river.getZ() + 0.5);
        launcher.run("time set 14000");
        // Waits at most 120 times 20 ticks for naturally spawned drowned in the river, then stops
        // spawning so the counts stay put.
        for (int i = 0; i < 120 && riverDrowned().isEmpty(); i++) launcher.tick(20);
        launcher.run("gamerule doMobSpawning false");
        // Every hostile left behind has been removed, while none of the staying entities has.
        assertTrue(behind.stream().allMatch(Entity::isRemoved));
        assertTrue(staying.stream().noneMatch(Entity::isRemoved));
        assertFalse(naturalHostiles().isEmpty());
        assertFalse(riverDrowned().isEmpty());
        // Every drowned found by the river passes RiverMobSpawning.resident.
        assertTrue(riverDrowned().stream().allMatch(RiverMobSpawning::resident));
    }

    private static List<Mob> naturalHostiles() {
        // Mobs within 128 blocks of the player that spawned naturally and that SpawnEcology counts
        // as hostile.
        return level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(128), mob -> mob.getSpawnType() == MobSpawnType.NATURAL
                && SpawnEcology.hostile(mob.getType()));
    }

    private static List<Mob> riverDrowned() {
        // Naturally spawned drowned within 128 blocks whose own position lies in a river biome.
        return level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(128), mob -> mob.getType() == EntityType.DROWNED
                && mob.getSpawnType() == MobSpawnType.NATURAL && level.getBiome(mob.blockPosition()).is(Biomes.RIVER));
    }
}
