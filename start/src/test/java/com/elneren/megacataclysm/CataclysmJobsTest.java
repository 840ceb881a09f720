package com.elneren.megacataclysm;

import static org.junit.jupiter.api.Assertions.*;

import com.elneren.megacataclysm.content.MegaCataclysmContent;
import com.elneren.megacataclysm.quest.CursedPyramidSealBlock;
import com.elneren.megacore.boss.BossMusicTracks;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.classes.PlayerClass;
import com.elneren.megacore.loot.GeneratedStructureContainerPolicyRegistry;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestCategory;
import com.elneren.megacore.quest.QuestRepository;
import com.elneren.megacore.quest.QuestService;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.registries.DeferredBlock;
import com.elneren.megabossesrise.KrakenQuest;
import com.elneren.megabossesrise.SirokQuest;
import com.elneren.megabossesrise.YetiQuest;
import com.elneren.megacore.npc.NpcInteractionService;
import com.elneren.megacore.npc.NpcLocationData;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.testing.SmokeActions;
import com.elneren.megacore.world.CampaignDifficulty;
import com.elneren.megacore.world.CampaignDifficultySetupService;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The jobs of megacataclysm that run on the stand-in server, through the mod's own code. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CataclysmJobsTest {
    private static final List<String> RIFTS = List.of("soul_forge", "void_citadel", "ashen_arena", "mechanical_factory",
            "abyssal", "sand", "frost", "storm");
    private static Launcher launcher;
    private static ServerLevel level;
    private static ServerPlayer player;

    @BeforeAll
    static void start() {
        launcher = Launcher.start(Dist.DEDICATED_SERVER);
        level = launcher.server().overworld();
        player = launcher.player();
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    @Test
    void newWorldPlansEightSeparateRiftsAndKnowsTheBossMusic() {
        Set<BlockPos> primaries = RIFTS.stream().map(rift -> AuthoredLocationAuthority.record(launcher.server(),
                        LocationKey.worldSingleton(ResourceLocation.parse("megacataclysm:" + rift + "_rift"))).orElseThrow()
                .requireAnchor(LocationAnchorRole.PRIMARY)).collect(Collectors.toSet());
        assertEquals(8, primaries.size());
        assertTrue(BossMusicTracks.contains(ResourceLocation.parse("cataclysm:scylla_music")));
        assertTrue(BossMusicTracks.contains(ResourceLocation.parse("cataclysm:monstrosity_music")));
    }

    @Test
    void riftsSendNoOneWithoutTheirGatewayAndChapterProgress() {
        BlockPos at = BlockPos.containing(player.position());
        var zombie = EntityType.ZOMBIE.create(level);
        for (DeferredBlock<? extends Block> rift : List.<DeferredBlock<? extends Block>>of(MegaCataclysmContent.MOLTEN_RIFT, MegaCataclysmContent.VOID_RIFT, MegaCataclysmContent.ASHEN_RIFT,
                MegaCataclysmContent.MECHANICAL_RIFT, MegaCataclysmContent.ABYSSAL_RIFT, MegaCataclysmContent.SAND_RIFT,
                MegaCataclysmContent.FROST_RIFT, MegaCataclysmContent.STORM_RIFT)) {
            level.setBlock(at, rift.get().defaultBlockState(), 3);
            Portal portal = (Portal) rift.get();
            assertNull(portal.getPortalDestination(level, player, at));
            assertNull(portal.getPortalDestination(level, zombie, at));
            player.baseTick();
            assertEquals(level, player.level());
        }
        level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void theSealOutsideTheOwnPyramidTrialRefusesAndStaysLit() {
        BlockPos seal = BlockPos.containing(player.position()).offset(2, 0, 0);
        level.setBlock(seal, MegaCataclysmContent.CURSED_PYRAMID_SEAL.get().defaultBlockState()
                .setValue(CursedPyramidSealBlock.LIT, true), 3);
        player.takeReceivedMessages();
        player.getInventory().clearContent();
        assertEquals(InteractionResult.CONSUME, player.gameMode.useItemOn(player, level, ItemStack.EMPTY,
                InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(seal), Direction.UP, seal, false)));
        assertTrue(player.takeReceivedMessages().stream().map(Component::getString)
                .anyMatch(line -> line.contains("message.megacataclysm.pyramid.seal_wrong_trial")));
        assertTrue(level.getBlockState(seal).getValue(CursedPyramidSealBlock.LIT));
        assertTrue(player.getInventory().isEmpty());
    }

    @Test
    void actTwoLoadsButTheCommanderHoldsTheSoulForgeRiftBackUntilLordPumpkinheadFalls() {
        ResourceLocation find = ResourceLocation.parse("megacataclysm:act2_01_find_soul_forge_rift");
        ResourceLocation commander = ResourceLocation.parse("megabic:watch_commander");
        assertTrue(QuestRepository.get(ResourceLocation.parse("megacataclysm:act2_08_scylla")).isPresent());
        ClassService.setClass(player, PlayerClass.WARRIOR);
        assertFalse(QuestActivationAuthority.canActivate(player, new QuestActivationIntent.Npc(find, commander)));
        assertFalse(QuestService.availableQuestIdsForNpc(player, commander, QuestCategory.MAIN).contains(find));
        ClassService.setClass(player, PlayerClass.NONE);
    }

    @Test
    void aGeneratedSoulForgeKeepsTwoSpreadUnopenedCachesOfBonusLootAndRemovesTheRest() {
        BlockPos origin = BlockPos.containing(player.position()).offset(64, 0, 64);
        ResourceKey<LootTable> dungeon = ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse("minecraft:chests/simple_dungeon"));
        List<BlockPos> chests = List.of(origin, origin.offset(4, 0, 0), origin.offset(8, 0, 0), origin.offset(12, 0, 0), origin.offset(14, 0, 0));
        for (BlockPos chest : chests) {
            level.setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
            ((RandomizableContainerBlockEntity) level.getBlockEntity(chest)).setLootTable(dungeon);
        }
        BlockPos opened = origin.offset(6, 0, 0);
        level.setBlock(opened, Blocks.CHEST.defaultBlockState(), 3);
        GeneratedStructureContainerPolicyRegistry.apply(ResourceLocation.parse("cataclysm:soul_black_smith"), level,
                List.of(level.getChunkAt(origin), level.getChunkAt(origin.offset(15, 0, 0))),
                new BoundingBox(origin.getX(), origin.getY(), origin.getZ(), origin.getX() + 15, origin.getY(), origin.getZ()));
        List<BlockPos> kept = chests.stream().filter(chest -> level.getBlockState(chest).is(Blocks.CHEST)).toList();
        assertEquals(List.of(origin, origin.offset(14, 0, 0)), kept);
        for (BlockPos chest : kept) {
            assertEquals(ResourceLocation.parse("megarewards:chests/bonus_chest_lite"),
                    ((RandomizableContainerBlockEntity) level.getBlockEntity(chest)).getLootTable().location());
        }
        assertTrue(level.getBlockState(opened).is(Blocks.CHEST));
    }

    private static QuestStatus status(String quest) {
        return QuestProgress.status(player, ResourceLocation.parse(quest));
    }

    /** Ticks until the condition holds, at most the given ticks; true when it held. */
    private static boolean tickUntil(int ticks, java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < ticks && !condition.getAsBoolean(); i++) launcher.tick(1);
        return condition.getAsBoolean();
    }

    /** The block of the kind nearest the centre within the radius, in the level. */
    private static BlockPos find(ServerLevel in, BlockPos centre, int radius, Block block) {
        BlockPos nearest = null;
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-radius, -radius, -radius), centre.offset(radius, radius, radius))) {
            if (in.getBlockState(pos).is(block) && (nearest == null || pos.distSqr(centre) < nearest.distSqr(centre))) nearest = pos.immutable();
        }
        return nearest;
    }

    /** The player steps into the portal block at pos and stands there for a tick. */
    private static void stepInto(BlockPos pos) {
        player.teleportTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
        player.baseTick();
    }

    /**
     * The Soul Forge, the first rift: its instance structure, its boss, its return portal and its defeat exit. The two
     * rift journeys run after the other jobs, which expect a player who has not begun Act II.
     */
    @Test
    @Order(Integer.MAX_VALUE - 5)
    void theFirstRiftTakesAPlayerPastTheHarvestCitadelIntoTheSoulForgeToItsBossAndBackOut() {
        // A returning player whose saved history has the Harvest Citadel and Lord Pumpkinhead done, as megacore reads it at login.
        CompoundTag progress = new CompoundTag();
        progress.putInt("data_version", 12);
        CompoundTag entries = new CompoundTag();
        CompoundTag gate = new CompoundTag();
        gate.putString("status", "COMPLETED");
        gate.putInt("completion_count", 1);
        gate.putBoolean("reward_given", true);
        entries.put("megabic:missing_watch_19_harvest_citadel", gate);
        entries.put("megabic:missing_watch_20_lord_pumpkinhead", gate.copy());
        progress.put("entries", entries);
        player.getPersistentData().put("megacore:quest_progress", progress);
        QuestService.initializePlayer(player);
        ClassService.setClass(player, PlayerClass.WARRIOR);
        CampaignDifficultySetupService.choose(player, CampaignDifficulty.NORMAL);
        Entity commander = SmokeActions.requireLoadedNpc(level, ResourceLocation.parse("megabic:watch_commander"));
        player.setPos(commander.getX() + 1, commander.getY(), commander.getZ());
        NpcInteractionService.open(player, commander);
        SmokeActions.acceptQuestAtNpc(player, commander, ResourceLocation.parse("megacataclysm:act2_01_find_soul_forge_rift"));
        LivingEntity boss = throughTheRift("act2_01_find_soul_forge_rift", "act2_01_enter_soul_forge_rift",
                "act2_01_netherite_monstrosity", MegaCataclysmContent.MOLTEN_RIFT.get(), "soul_forge_instance",
                "cataclysm:netherite_monstrosity");
        assertNotNull(boss);
    }

    /** The Ruined Citadel, whose structure reaches 44 blocks below its base: the Guardian rises from the altar down there. */
    @Test
    @Order(Integer.MAX_VALUE - 4)
    void theRuinedCitadelRiftBuildsItsSunkenCitadelWhereTheEnderGuardianRisesAndFalls() {
        // Chapter 2 follows the Monstrosity's defeat in the first rift.
        assertEquals(QuestStatus.COMPLETED, status("megacataclysm:act2_01_netherite_monstrosity"));
        LivingEntity guardian = throughTheRift("act2_02_find_void_citadel_rift", "act2_02_enter_void_citadel_rift",
                "act2_02_ender_guardian", MegaCataclysmContent.VOID_RIFT.get(), "void_citadel_instance",
                "cataclysm:ender_guardian");
        assertTrue(guardian.getY() < arrivedAt.getY() - 10);
    }

    private static BlockPos arrivedAt;

    /**
     * The Sunken City, walked as chapter 5 orders it: a deepling priest's athame, a Coralssus's coral chunk, the Abyssal
     * Sacrifice crafted from them, the Altar of Abyss the journal marks and the Leviathan the sacrifice calls up there.
     * The Leviathan's fall opens megabossesrise's Kraken line: the commander sends the player to the sailor at the pier.
     */
    @Test
    @Order(Integer.MAX_VALUE - 3)
    void theSacrificeFromTheSunkenCitysMobsCallsUpTheLeviathanWhoseFallSendsThePlayerToTheKrakenSailor() {
        // The shelter's first errands and chapters 3 and 4 are done in the player's saved history.
        CompoundTag entries = player.getPersistentData().getCompound("megacore:quest_progress").getCompound("entries");
        for (String quest : ("megabic:shelter_00_meet_commander megabic:shelter_01_meet_smith megabic:shelter_02_return_to_commander "
                + "act2_03_find_ashen_arena_rift act2_03_enter_ashen_arena_rift act2_03_ignis act2_04_find_mechanical_factory_rift "
                + "act2_04_enter_mechanical_factory_rift act2_04_the_harbinger").split(" ")) {
            CompoundTag done = new CompoundTag();
            done.putString("status", "COMPLETED");
            done.putInt("completion_count", 1);
            done.putBoolean("reward_given", true);
            entries.put(quest.contains(":") ? quest : "megacataclysm:" + quest, done);
        }
        QuestService.initializePlayer(player);
        ServerLevel inside = enterTheRift("act2_05_find_abyssal_rift", "act2_05_enter_sunken_city_rift",
                "act2_05_obtain_athame", MegaCataclysmContent.ABYSSAL_RIFT.get(), "sunken_city_instance");
        // The player kills a deepling priest, then a Coralssus, and picks up what each drops.
        for (String source : List.of("deepling_priest:act2_05_obtain_athame", "coralssus:act2_05_obtain_coral_chunk")) {
            LivingEntity mob = bosses(inside, "cataclysm:" + source.split(":")[0]).getFirst();
            player.teleportTo(mob.getX() + 1, mob.getY(), mob.getZ());
            mob.hurt(inside.damageSources().playerAttack(player), 10_000F);
            player.teleportTo(mob.getX(), mob.getY(), mob.getZ());
            assertTrue(tickUntil(60, () -> status("megacataclysm:" + source.split(":")[1]) == QuestStatus.COMPLETED), source);
        }
        // At a crafting table the player sets down, the workbench makes the Abyssal Sacrifice from the two.
        assertEquals(QuestStatus.ACTIVE, status("megacataclysm:act2_05_craft_abyssal_sacrifice"));
        BlockPos table = player.blockPosition().east();
        inside.setBlock(table, Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
        player.gameMode.useItemOn(player, inside, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(table), Direction.UP, table, false));
        var menu = assertInstanceOf(net.minecraft.world.inventory.CraftingMenu.class, player.containerMenu);
        assertTrue(net.neoforged.neoforge.network.registration.NetworkRegistry.handleOnServer(player,
                new com.elneren.megacore.network.WorkbenchCraftPayload(menu.containerId, menu.getStateId(),
                        ResourceLocation.parse("cataclysm:abyssal_sacrifice"))));
        player.closeContainer();
        assertTrue(tickUntil(40, () -> status("megacataclysm:act2_05_find_altar_of_abyss") == QuestStatus.ACTIVE));
        // The journal marks the altar; there the sacrifice calls up the Leviathan.
        assertTrue(tickUntil(40, () -> inside.getBlockState(new BlockPos(marker().x(), marker().y(), marker().z()))
                .is(BuiltInRegistries.BLOCK.get(ResourceLocation.parse("cataclysm:altar_of_abyss")))));
        BlockPos altar = new BlockPos(marker().x(), marker().y(), marker().z());
        player.teleportTo(altar.getX() + 2.5D, altar.getY(), altar.getZ() + 0.5D);
        assertTrue(tickUntil(40, () -> status("megacataclysm:act2_05_awaken_the_leviathan") == QuestStatus.ACTIVE));
        var sacrifice = BuiltInRegistries.ITEM.get(ResourceLocation.parse("cataclysm:abyssal_sacrifice"));
        int slot = 0;
        while (!player.getInventory().getItem(slot).is(sacrifice)) slot++;
        assertTrue(slot < 9);
        player.getInventory().selected = slot;
        player.gameMode.useItemOn(player, inside, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(altar), Direction.UP, altar, false));
        assertTrue(tickUntil(40, () -> status("megacataclysm:act2_05_the_leviathan") == QuestStatus.ACTIVE));
        defeatAndLeave(inside, MegaCataclysmContent.ABYSSAL_RIFT.get(), "cataclysm:the_leviathan");
        assertEquals(QuestStatus.COMPLETED, status("megacataclysm:act2_05_the_leviathan"));
        // The commander now sends the player to the sailor; the journal shows the pier, where the sailor hears the
        // player out and offers the cursed ship.
        Entity commander = SmokeActions.requireLoadedNpc(level, ResourceLocation.parse("megabic:watch_commander"));
        player.teleportTo(commander.getX() + 1, commander.getY(), commander.getZ());
        NpcInteractionService.open(player, commander);
        SmokeActions.acceptQuestAtNpc(player, commander, KrakenQuest.INTRO);
        assertTrue(net.neoforged.neoforge.network.registration.NetworkRegistry.handleOnServer(player,
                new com.elneren.megacore.network.TrackQuestPayload(KrakenQuest.INTRO.toString())));
        assertTrue(tickUntil(600, () -> QuestProgress.target(player, KrakenQuest.INTRO).isPresent()));
        QuestTarget pier = QuestProgress.target(player, KrakenQuest.INTRO).orElseThrow();
        player.teleportTo(pier.x() + 1.5D, pier.y(), pier.z() + 0.5D);
        assertTrue(tickUntil(1200, () -> npc(KrakenQuest.SAILOR) != null));
        Entity sailor = npc(KrakenQuest.SAILOR);
        NpcInteractionService.open(player, sailor);
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, sailor, "introduce"));
        assertEquals(QuestStatus.COMPLETED, QuestProgress.status(player, KrakenQuest.INTRO));
        SmokeActions.acceptQuestAtNpc(player, sailor, KrakenQuest.SAIL);
        assertEquals(QuestStatus.ACTIVE, QuestProgress.status(player, KrakenQuest.SAIL));
    }

    /**
     * The Cursed Pyramid, whose Remnant sleeps until it is given the necklace kept under the tomb seal: the player
     * walks the route the journal marks, takes the necklace from the seal and wakes the Remnant with it.
     */
    @Test
    @Order(Integer.MAX_VALUE - 2)
    void theCursedPyramidsRemnantWakesWithTheNecklaceFromTheTombSealAndFalls() {
        // The shelter's first errands and chapters 3 to 5 are done in the player's saved history, as megacore reads it.
        CompoundTag entries = player.getPersistentData().getCompound("megacore:quest_progress").getCompound("entries");
        for (String quest : ("megabic:shelter_00_meet_commander megabic:shelter_01_meet_smith megabic:shelter_02_return_to_commander "
                + "act2_03_find_ashen_arena_rift act2_03_enter_ashen_arena_rift act2_03_ignis act2_04_find_mechanical_factory_rift "
                + "act2_04_enter_mechanical_factory_rift act2_04_the_harbinger act2_05_find_abyssal_rift act2_05_enter_sunken_city_rift "
                + "act2_05_find_altar_of_abyss act2_05_obtain_coral_chunk act2_05_obtain_athame act2_05_craft_abyssal_sacrifice "
                + "act2_05_awaken_the_leviathan act2_05_the_leviathan").split(" ")) {
            CompoundTag done = new CompoundTag();
            done.putString("status", "COMPLETED");
            done.putInt("completion_count", 1);
            done.putBoolean("reward_given", true);
            entries.put(quest.contains(":") ? quest : "megacataclysm:" + quest, done);
        }
        QuestService.initializePlayer(player);
        ServerLevel inside = enterTheRift("act2_06_find_sand_rift", "act2_06_enter_cursed_pyramid_rift",
                "act2_06_obtain_desert_necklace", MegaCataclysmContent.SAND_RIFT.get(), "cursed_pyramid_instance");
        assertTrue(net.neoforged.neoforge.network.registration.NetworkRegistry.handleOnServer(player,
                new com.elneren.megacore.network.TrackQuestPayload("megacataclysm:act2_06_obtain_desert_necklace")));
        // The player walks to each route waypoint the journal shows, in turn, until it shows the seal.
        for (int step = 0; step < 8 && marker().kind() == com.elneren.megacore.network.QuestGuidancePayload.BlockKind.ROUTE; step++) {
            var waypoint = marker();
            player.teleportTo(waypoint.x() + 0.5D, waypoint.y(), waypoint.z() + 0.5D);
            tickUntil(40, () -> marker().x() != waypoint.x() || marker().y() != waypoint.y() || marker().z() != waypoint.z());
        }
        var seal = marker();
        BlockPos sealPos = new BlockPos(seal.x(), seal.y(), seal.z());
        assertTrue(inside.getBlockState(sealPos).is(MegaCataclysmContent.CURSED_PYRAMID_SEAL.get()));
        player.teleportTo(sealPos.getX() + 2.5D, sealPos.getY(), sealPos.getZ() + 0.5D);
        player.gameMode.useItemOn(player, inside, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(sealPos), Direction.UP, sealPos, false));
        assertTrue(tickUntil(40, () -> status("megacataclysm:act2_06_awaken_ancient_remnant") == QuestStatus.ACTIVE));
        // With the necklace in hand the player wakes the Remnant, and the fight begins.
        var necklace = BuiltInRegistries.ITEM.get(ResourceLocation.parse("cataclysm:necklace_of_the_desert"));
        int slot = 0;
        while (!player.getInventory().getItem(slot).is(necklace)) slot++;
        assertTrue(slot < 9);
        player.getInventory().selected = slot;
        LivingEntity remnant = bosses(inside, "cataclysm:ancient_remnant").getFirst();
        player.teleportTo(remnant.getX() + 2, remnant.getY(), remnant.getZ());
        assertEquals(InteractionResult.SUCCESS, player.interactOn(remnant, InteractionHand.MAIN_HAND));
        assertTrue(tickUntil(40, () -> status("megacataclysm:act2_06_ancient_remnant") == QuestStatus.ACTIVE));
        defeatAndLeave(inside, MegaCataclysmContent.SAND_RIFT.get(), "cataclysm:ancient_remnant");
        // The commander takes the report of the Remnant's fall, which ends the chapter.
        Entity commander = SmokeActions.requireLoadedNpc(level, ResourceLocation.parse("megabic:watch_commander"));
        player.teleportTo(commander.getX() + 1, commander.getY(), commander.getZ());
        NpcInteractionService.open(player, commander);
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, commander,
                "turn_in_report:megacataclysm:act2_06_ancient_remnant"));
        assertEquals(QuestStatus.COMPLETED, status("megacataclysm:act2_06_ancient_remnant"));
        // The Remnant's fall opens megabossesrise's Sirok line: the researcher comes to the shelter and offers it,
        // and the southern port's guide sails the player on.
        assertTrue(tickUntil(200, () -> npc(SirokQuest.RESEARCHER) != null));
        assertEquals(QuestStatus.ACTIVE, QuestProgress.status(player, SirokQuest.INTRO));
        Entity researcher = npc(SirokQuest.RESEARCHER);
        player.teleportTo(researcher.getX() + 1, researcher.getY(), researcher.getZ());
        NpcInteractionService.open(player, researcher);
        SmokeActions.acceptQuestAtNpc(player, researcher, SirokQuest.SHORE);
        assertEquals(QuestStatus.COMPLETED, QuestProgress.status(player, SirokQuest.INTRO));
        ResourceLocation guideRole = ResourceLocation.parse("megabossesrise:south_guide");
        BlockPos port = NpcLocationData.get(level).location(guideRole).orElseThrow().position();
        player.teleportTo(port.getX() + 2.5D, port.getY(), port.getZ() + 0.5D);
        assertTrue(tickUntil(1200, () -> npc(guideRole) != null));
        Entity guide = npc(guideRole);
        NpcInteractionService.open(player, guide);
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, guide, "sail"));
        assertEquals(QuestStatus.COMPLETED, QuestProgress.status(player, SirokQuest.SHORE));
        assertEquals(QuestStatus.ACTIVE, QuestProgress.status(player, SirokQuest.CAMP));
    }

    /**
     * The Frosted Prison, walked as chapter 7 orders it: an Aptrgangr's strange key opens the Door of Seal, and at the
     * Cursed Tombstone the player calls up Maledictus. His fall opens megabossesrise's Yeti line: the wounded hunter
     * comes to the shelter and offers it, and the northern port's guide sails the player on.
     */
    @Test
    @Order(Integer.MAX_VALUE - 1)
    void theStrangeKeyOpensTheFrostedPrisonsSealAndMaledictusFallsAtTheTombstoneSendingTheHunterNorth() {
        // The shelter's first errands and chapters 3 to 6 are done in the player's saved history.
        CompoundTag entries = player.getPersistentData().getCompound("megacore:quest_progress").getCompound("entries");
        for (String quest : ("megabic:shelter_00_meet_commander megabic:shelter_01_meet_smith megabic:shelter_02_return_to_commander "
                + "act2_03_find_ashen_arena_rift act2_03_enter_ashen_arena_rift act2_03_ignis act2_04_find_mechanical_factory_rift "
                + "act2_04_enter_mechanical_factory_rift act2_04_the_harbinger act2_05_find_abyssal_rift act2_05_enter_sunken_city_rift "
                + "act2_05_find_altar_of_abyss act2_05_obtain_coral_chunk act2_05_obtain_athame act2_05_craft_abyssal_sacrifice "
                + "act2_05_awaken_the_leviathan act2_05_the_leviathan act2_06_find_sand_rift act2_06_enter_cursed_pyramid_rift "
                + "act2_06_obtain_desert_necklace act2_06_awaken_ancient_remnant act2_06_ancient_remnant").split(" ")) {
            CompoundTag done = new CompoundTag();
            done.putString("status", "COMPLETED");
            done.putInt("completion_count", 1);
            done.putBoolean("reward_given", true);
            entries.put(quest.contains(":") ? quest : "megacataclysm:" + quest, done);
        }
        QuestService.initializePlayer(player);
        ServerLevel inside = enterTheRift("act2_07_find_frost_rift", "act2_07_enter_frosted_prison_rift",
                "act2_07_obtain_strange_key", MegaCataclysmContent.FROST_RIFT.get(), "frosted_prison_instance");
        // The player kills an Aptrgangr and picks up the strange key it drops.
        LivingEntity keeper = bosses(inside, "cataclysm:aptrgangr").getFirst();
        player.teleportTo(keeper.getX() + 1, keeper.getY(), keeper.getZ());
        keeper.hurt(inside.damageSources().playerAttack(player), 10_000F);
        player.teleportTo(keeper.getX(), keeper.getY(), keeper.getZ());
        assertTrue(tickUntil(60, () -> status("megacataclysm:act2_07_open_seal") == QuestStatus.ACTIVE));
        // The journal marks the Door of Seal; the key opens it.
        assertTrue(tickUntil(40, () -> inside.getBlockState(new BlockPos(marker().x(), marker().y(), marker().z()))
                .is(BuiltInRegistries.BLOCK.get(ResourceLocation.parse("cataclysm:door_of_seal")))));
        BlockPos door = new BlockPos(marker().x(), marker().y(), marker().z());
        var key = BuiltInRegistries.ITEM.get(ResourceLocation.parse("cataclysm:strange_key"));
        int slot = 0;
        while (!player.getInventory().getItem(slot).is(key)) slot++;
        assertTrue(slot < 9);
        player.getInventory().selected = slot;
        player.teleportTo(door.getX() + 1.5D, door.getY(), door.getZ() + 0.5D);
        player.gameMode.useItemOn(player, inside, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(door), Direction.UP, door, false));
        assertTrue(tickUntil(40, () -> status("megacataclysm:act2_07_awaken_maledictus") == QuestStatus.ACTIVE));
        // The journal marks the Cursed Tombstone, where a right-click calls up Maledictus.
        assertTrue(tickUntil(40, () -> inside.getBlockState(new BlockPos(marker().x(), marker().y(), marker().z()))
                .is(BuiltInRegistries.BLOCK.get(ResourceLocation.parse("cataclysm:cursed_tombstone")))));
        BlockPos tombstone = new BlockPos(marker().x(), marker().y(), marker().z());
        player.teleportTo(tombstone.getX() + 2.5D, tombstone.getY(), tombstone.getZ() + 0.5D);
        player.gameMode.useItemOn(player, inside, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(tombstone), Direction.UP, tombstone, false));
        assertTrue(tickUntil(40, () -> status("megacataclysm:act2_07_maledictus") == QuestStatus.ACTIVE));
        defeatAndLeave(inside, MegaCataclysmContent.FROST_RIFT.get(), "cataclysm:maledictus");
        assertEquals(QuestStatus.COMPLETED, status("megacataclysm:act2_07_maledictus"));
        // The wounded hunter comes to the shelter and offers the Yeti line; the northern port's guide sails the player on.
        Entity commander = SmokeActions.requireLoadedNpc(level, ResourceLocation.parse("megabic:watch_commander"));
        player.teleportTo(commander.getX() + 1, commander.getY(), commander.getZ());
        assertTrue(tickUntil(200, () -> npc(YetiQuest.HUNTER) != null));
        Entity hunter = npc(YetiQuest.HUNTER);
        player.teleportTo(hunter.getX() + 1, hunter.getY(), hunter.getZ());
        NpcInteractionService.open(player, hunter);
        SmokeActions.acceptQuestAtNpc(player, hunter, YetiQuest.SHORE);
        assertEquals(QuestStatus.ACTIVE, QuestProgress.status(player, YetiQuest.SHORE));
        ResourceLocation guideRole = ResourceLocation.parse("megabossesrise:north_guide");
        BlockPos port = NpcLocationData.get(level).location(guideRole).orElseThrow().position();
        player.teleportTo(port.getX() + 2.5D, port.getY(), port.getZ() + 0.5D);
        assertTrue(tickUntil(1200, () -> npc(guideRole) != null));
        Entity guide = npc(guideRole);
        NpcInteractionService.open(player, guide);
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, guide, "sail"));
        assertEquals(QuestStatus.COMPLETED, QuestProgress.status(player, YetiQuest.SHORE));
        assertEquals(QuestStatus.ACTIVE, QuestProgress.status(player, YetiQuest.LANDING));
    }

    /** The live NPC of the role in the overworld, or null while none is there. */
    private static Entity npc(ResourceLocation role) {
        return level.getEntities((Entity) null, new net.minecraft.world.phys.AABB(player.blockPosition()).inflate(64),
                entity -> entity.isAlive() && role.equals(com.elneren.megacore.npc.NpcDialogueBodyRegistry.roleId(entity)))
                .stream().findFirst().orElse(null);
    }

    /** The Acropolis, where a Clawdian falls first and Scylla sleeps until a player rouses her with a right-click. */
    @Test
    @Order(Integer.MAX_VALUE)
    void theAcropolisClawdianFallsThenScyllaWakesAtARightClickAndFalls() {
        // Chapter 7 is done in the player's saved history.
        CompoundTag entries = player.getPersistentData().getCompound("megacore:quest_progress").getCompound("entries");
        for (String quest : ("find_frost_rift enter_frosted_prison_rift obtain_strange_key open_seal awaken_maledictus maledictus").split(" ")) {
            CompoundTag done = new CompoundTag();
            done.putString("status", "COMPLETED");
            done.putInt("completion_count", 1);
            done.putBoolean("reward_given", true);
            entries.put("megacataclysm:act2_07_" + quest, done);
        }
        QuestService.initializePlayer(player);
        ServerLevel inside = enterTheRift("act2_08_find_storm_rift", "act2_08_enter_acropolis_rift", "act2_08_clawdian",
                MegaCataclysmContent.STORM_RIFT.get(), "acropolis_instance");
        LivingEntity clawdian = bosses(inside, "cataclysm:clawdian").getFirst();
        player.teleportTo(clawdian.getX() + 2, clawdian.getY(), clawdian.getZ());
        clawdian.hurt(inside.damageSources().playerAttack(player), 10_000F);
        assertTrue(tickUntil(40, () -> status("megacataclysm:act2_08_awaken_scylla") == QuestStatus.ACTIVE));
        LivingEntity scylla = bosses(inside, "cataclysm:scylla").getFirst();
        player.teleportTo(scylla.getX() + 2, scylla.getY(), scylla.getZ());
        assertEquals(InteractionResult.SUCCESS, player.interactOn(scylla, InteractionHand.MAIN_HAND));
        assertTrue(tickUntil(40, () -> status("megacataclysm:act2_08_scylla") == QuestStatus.ACTIVE));
        defeatAndLeave(inside, MegaCataclysmContent.STORM_RIFT.get(), "cataclysm:scylla");
        assertEquals(QuestStatus.COMPLETED, status("megacataclysm:act2_08_scylla"));
    }

    /** The first block marker the player's quest journal shows. */
    private static com.elneren.megacore.network.QuestGuidancePayload.BlockTarget marker() {
        return com.elneren.megacore.quest.QuestGuidanceService.snapshotForQuestSync(player).blockTargets().getFirst();
    }

    /**
     * The player walks to the chapter's planned rift, waits there until the instance is built, goes in, finds the
     * return portal by the arrival and the boss inside, defeats it (which ends the chapter's quest) and leaves by
     * the exit its defeat opens. Returns the defeated boss.
     */
    private static LivingEntity throughTheRift(String findQuest, String enterQuest, String bossQuest, Block riftBlock,
            String instance, String bossType) {
        LivingEntity boss = defeatAndLeave(enterTheRift(findQuest, enterQuest, bossQuest, riftBlock, instance), riftBlock, bossType);
        assertEquals(QuestStatus.COMPLETED, status("megacataclysm:" + bossQuest));
        return boss;
    }

    private static BlockPos gatePos;

    /**
     * The player walks to the chapter's planned rift, waits there until the instance is built and goes in, where the
     * return portal stands by the arrival and the next quest is active. Returns the instance level.
     */
    private static ServerLevel enterTheRift(String findQuest, String enterQuest, String nextQuest, Block riftBlock,
            String instance) {
        ResourceLocation find = ResourceLocation.parse("megacataclysm:" + findQuest);
        // The player follows the chapter in the quest journal.
        assertTrue(net.neoforged.neoforge.network.registration.NetworkRegistry.handleOnServer(player,
                new com.elneren.megacore.network.TrackQuestPayload(find.toString())));
        assertTrue(tickUntil(600, () -> QuestProgress.target(player, find).isPresent()));
        QuestTarget target = QuestProgress.target(player, find).orElseThrow();
        gatePos = new BlockPos(target.x(), target.y(), target.z());
        player.teleportTo(gatePos.getX() + 0.5D, gatePos.getY(), gatePos.getZ() + 2.5D);
        assertTrue(tickUntil(200, () -> status("megacataclysm:" + enterQuest) == QuestStatus.ACTIVE));
        BlockPos rift = find(level, gatePos, 6, riftBlock);
        assertNotNull(rift);
        ServerLevel inside = launcher.server().getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("megacataclysm:" + instance)));
        // The instance is built while the player waits at the rift, in slices of wall time that do less
        // on a loaded machine; then the rift takes them in.
        assertTrue(tickUntil(2700, () -> {
            if (player.level() != inside) stepInto(rift);
            return player.level() == inside;
        }));
        assertEquals(QuestStatus.COMPLETED, status("megacataclysm:" + enterQuest));
        assertEquals(QuestStatus.ACTIVE, status("megacataclysm:" + nextQuest));
        arrivedAt = player.blockPosition();
        assertTrue(inside.getBlockState(arrivedAt.below()).isFaceSturdy(inside, arrivedAt.below(), Direction.UP));
        // The return portal stands by the arrival.
        assertNotNull(find(inside, arrivedAt, 8, riftBlock));
        return inside;
    }

    /** The boss waits inside; the player defeats it and leaves by the exit its defeat opens. */
    private static LivingEntity defeatAndLeave(ServerLevel inside, Block riftBlock, String bossType) {
        assertTrue(tickUntil(40, () -> !bosses(inside, bossType).isEmpty()));
        LivingEntity boss = bosses(inside, bossType).getFirst();
        BlockPos deathSite = boss.blockPosition();
        player.teleportTo(boss.getX() + 2, boss.getY(), boss.getZ());
        launcher.tick(2);
        boss.hurt(inside.damageSources().playerAttack(player), 10_000F);
        assertFalse(boss.isAlive());
        // Its defeat opens the exit, which takes the player back to the surface rift.
        assertTrue(tickUntil(400, () -> find(inside, deathSite, 10, riftBlock) != null));
        BlockPos exit = find(inside, deathSite, 10, riftBlock);
        assertTrue(tickUntil(400, () -> {
            if (player.level() == inside) stepInto(exit);
            return player.level() == level;
        }));
        assertTrue(player.blockPosition().distSqr(gatePos) < 12 * 12);
        return boss;
    }

    private static List<LivingEntity> bosses(ServerLevel in, String type) {
        return in.getEntitiesOfClass(LivingEntity.class, new net.minecraft.world.phys.AABB(player.blockPosition()).inflate(300),
                entity -> entity.isAlive() && BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString().equals(type));
    }

    @Test
    void theInfernalForgeTrophySlamsForAPlayerStandingOnGroundInBattleMode() {
        BlockPos floor = new BlockPos(3060, 100, 3000);
        for (BlockPos pos : BlockPos.betweenClosed(floor.offset(-3, 0, -3), floor.offset(3, 0, 3))) {
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        player.teleportTo(level, floor.getX() + 0.5, floor.getY() + 1, floor.getZ() + 0.5, 0, 0);
        launcher.run("megacore class set warrior");
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(com.elneren.megacore.combat.CombatEquipment.ALL.get("combat_stone_greatsword").get()));
        top.theillusivec4.curios.api.CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler("active_trophy")
                .orElseThrow().getStacks().setStackInSlot(0, new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.get(
                        ResourceLocation.parse("cataclysm:infernal_forge"))));
        launcher.tick(2);
        player.takeReceivedMessages();
        assertTrue(net.neoforged.neoforge.network.registration.NetworkRegistry.handleOnServer(player,
                new com.elneren.megacore.network.UseActiveTrophyPayload()));
        assertTrue(com.elneren.megacore.trophy.ActiveTrophyService.isCasting(player),
                player.takeReceivedMessages().stream().map(Component::getString).toList().toString());
    }
}
