/*
 * Drives megadragons gameplay on one dedicated server that every test in the class shares. That
 * server has a flat stone floor with air above it, and the launcher's own player is reset before
 * each test. Helpers act through the player's game mode, the crafting table's workbench payload
 * and the command dispatcher, so each test checks what the mod's handlers did: block states,
 * inventories, quest status, and the translation keys in received messages. World, bird encounter
 * and quest progress carry over between tests. The ordered tests therefore run the bird line first
 * and the keeper's recovered-egg line last, and the unordered tests each build on their own floor
 * coordinates.
 */
package com.elneren.megadragons;

import static org.junit.jupiter.api.Assertions.*;

import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.PreparedLocationWorldgen;
import com.elneren.megacore.npc.NpcInteractionService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.WorldQuestLocationPlanning;
import com.elneren.megacore.testing.SmokeActions;
import com.elneren.megacore.world.CampaignDifficulty;
import com.elneren.megacore.world.CampaignDifficultySetupService;
import com.elneren.megadragons.content.BoundDragonEggItem;
import com.elneren.megadragons.content.DragonEggNestBlock;
import com.elneren.megadragons.content.DragonIncubatorBlock;
import com.elneren.megadragons.content.DragonIncubatorMenu;
import com.elneren.megadragons.content.DragonLineage;
import com.elneren.megadragons.content.DragonRoostMenu;
import com.elneren.megadragons.content.MegaDragonContent;
import com.elneren.megadragons.network.DragonBestiarySnapshotPayload;
import com.elneren.megadragons.network.OpenDragonBestiaryPayload;
import com.elneren.megadragons.runtime.DragonCompanionService;
import com.elneren.megadragons.runtime.StymphalianEncounters;
import com.iafenvoy.iceandfire.entity.FireDragonEntity;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The jobs of megadragons that run on the stand-in server, driven through the mod's own code. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MegaDragonsJobsTest {
    /**
     * One server for the whole class, started in start() and stopped in stop(); every test and
     * helper reads the world and the main player from these static fields.
     */
    private static Launcher launcher;
    private static ServerLevel level;
    private static ServerPlayer player;

    @BeforeAll
    static void start() {
        // With MethodOrderer.OrderAnnotation, methods without @Order take JUnit's default order
        // value, Integer.MAX_VALUE / 2, so they run after the @Order(1) and @Order(2) bird tests
        // and before the @Order(Integer.MAX_VALUE) keeper test.
        launcher = Launcher.start(Dist.DEDICATED_SERVER);
        level = launcher.server().overworld();
        // A 49 by 49 stone floor at y 63, from -24 to 24 on both axes; tests click the top of a y
        // 63 position so the placed block lands at y 64. Flag 3 notifies neighbours and clients of
        // each change.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-24, 63, -24), new BlockPos(24, 63, 24))) {
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        // The generated ground rises above the floor here: clear it.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-24, 64, -24), new BlockPos(24, 100, 24))) {
            // Clearing y 64 to 100 over the same square leaves the reset spot, (0.5, 64, 0.5),
            // standing on the stone with air above it.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
        // The launcher's own player, reused by every test; reset() restores its mode, inventory,
        // position and message queue, but not its quest progress.
        player = launcher.player();
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    @BeforeEach
    void reset() {
        // Survival is the default so rules that only bite outside creative apply; tests that need
        // creative switch to it themselves.
        player.setGameMode(GameType.SURVIVAL);
        // An empty inventory lets held() find only what the test adds and lets
        // aDormantNestKeepsItsEgg check that nothing was handed over.
        player.getInventory().clearContent();
        player.moveTo(0.5, 64, 0.5, 0, 0);
        // Draining the queue here means told() in a test sees only the messages that test caused.
        player.takeReceivedMessages();
    }

    /** Right-click on the top of a block with the held stack, through the player's game mode. */
    private static InteractionResult use(BlockPos pos, ItemStack held) {
        // The stack goes into the main hand first, and the same stack object is passed on, so a
        // test can check it afterwards: an emptied stack means it was used up.
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // The hit is at the block's centre on its UP face with inside false, so a block item lands
        // on pos.above(); the game mode's result is returned for FAIL or consumesAction() checks.
        return player.gameMode.useItemOn(player, level, held, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** The player sets a crafting table down by them, opens it and asks its workbench for the recipe. */
    private static void craft(ServerPlayer crafter, String recipe) {
        // The table goes one block east of the crafter, e.g. (1, 64, 0) for a player at (0.5, 64,
        // 0.5), which lies inside the cleared area.
        BlockPos table = crafter.blockPosition().east();
        level.setBlock(table, Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
        // An empty-handed use on the table opens its crafting menu; the next line fails the test
        // if anything else opened.
        crafter.gameMode.useItemOn(crafter, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(table), Direction.UP, table, false));
        var menu = assertInstanceOf(net.minecraft.world.inventory.CraftingMenu.class, crafter.containerMenu);
        // The payload carries the open menu's container id and state id with the recipe id and is
        // handed to the server-side network handler; the ingredients must already be in the
        // crafter's inventory.
        assertTrue(net.neoforged.neoforge.network.registration.NetworkRegistry.handleOnServer(crafter,
                new com.elneren.megacore.network.WorkbenchCraftPayload(menu.containerId, menu.getStateId(), ResourceLocation.parse(recipe))));
        // Closing the menu and removing the table leave the floor as it was, so the next craft can
        // place its table on the same spot.
        crafter.closeContainer();
        level.setBlock(table, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Right-click on the top of a block with the held stack, as the given player. */
    private static void useOn(ServerPlayer who, BlockPos pos, ItemStack held) {
        // Unlike use(), this works for any player and neither sets the hand nor returns the
        // result; callers pass a stack already selected by held() or an empty one.
        who.gameMode.useItemOn(who, level, held, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    private static ItemStack held(ServerPlayer holder, net.minecraft.world.item.Item item) {
        // The scan starts at slot 0 and stops at the first slot holding the item, so the item must
        // already be in the inventory.
        int slot = 0;
        while (!holder.getInventory().getItem(slot).is(item)) slot++;
        // Selecting that slot makes it the main hand, so the returned stack is the live inventory
        // stack and a later interactOn uses it.
        holder.getInventory().selected = slot;
        return holder.getMainHandItem();
    }

    private static ServerPlayer join(String name) {
        // nameUUIDFromBytes gives a name-based UUID, so the same name always gives the same player
        // id, e.g. "Owner" in every run.
        ServerPlayer other = new ServerPlayer(launcher.server(), level,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        // The player list adds the new player to the running server alongside the launcher's
        // player.
        launcher.server().getPlayerList().placeNewPlayer(other);
        return other;
    }

    private static String told() {
        // Each call drains the queue, so a second call returns only newer messages; the tests
        // match translation keys in this joined text.
        return String.join("\n", player.takeReceivedMessages().stream().map(Component::getString).toList());
    }

    /** The chain the two test commands shorten: egg to incubator, hatchling, roost, growth feed. */
    @Test
    void testCommandsShortenTheEggToAdultChain() {
        // Run with no hatchling, growth_ready answers with the test_kit key and, as the next line
        // checks, puts a roost item in the player's inventory.
        assertTrue(launcher.run("megadragons test growth_ready").contains("message.megadragons.roost.test_kit"));
        assertTrue(player.getInventory().contains(stack -> stack.is(MegaDragonContent.DRAGON_ROOST_ITEM.get())));
        // incubation_finish finds no incubator yet, so it answers with test_missing rather than
        // test_ready.
        assertTrue(launcher.run("megadragons test incubation_finish").contains("message.megadragons.incubator.test_missing"));

        // Creative lets the incubator go down without the recovery quest that
        // incubatorNeedsTheRecoveryQuestOutsideCreative shows it needs in survival.
        player.setGameMode(GameType.CREATIVE);
        BlockPos incubator = new BlockPos(4, 64, 4);
        // Clicking the top of (4, 63, 4) places the incubator at (4, 64, 4).
        assertTrue(use(incubator.below(), new ItemStack(MegaDragonContent.DRAGON_INCUBATOR_ITEM.get())).consumesAction());
        // The egg is bound to the launcher player's UUID, so the incubator takes it from this
        // player.
        ItemStack egg = BoundDragonEggItem.create(DragonLineage.FIRST_OMEN, player.getUUID(), 0L);
        use(incubator, egg);
        assertTrue(egg.isEmpty(), "the bound egg goes into the incubator");
        assertTrue(told().contains("message.megadragons.incubator.started"));
        launcher.tick(1);
        // After the insert and one tick, the block shows an egg inside but not yet ready.
        assertTrue(level.getBlockState(incubator).getValue(DragonIncubatorBlock.OCCUPIED));
        assertFalse(level.getBlockState(incubator).getValue(DragonIncubatorBlock.READY));

        // With the egg now in place, the same command that answered test_missing earlier answers
        // test_ready and sets READY on the block.
        assertTrue(launcher.run("megadragons test incubation_finish").contains("message.megadragons.incubator.test_ready"));
        assertTrue(level.getBlockState(incubator).getValue(DragonIncubatorBlock.READY));

        // Button 0 of the incubator's menu hatches the egg into the active companion.
        use(incubator, ItemStack.EMPTY);
        // An empty-handed use on a ready incubator opens its menu rather than doing anything else.
        assertInstanceOf(DragonIncubatorMenu.class, player.containerMenu);
        assertTrue(player.containerMenu.clickMenuButton(player, 0));
        assertTrue(told().contains("message.megadragons.hatchling.born_active"));
        // getFirst throws if no fire dragon stands within 16 blocks of the incubator, which fails
        // the test when nothing hatched.
        Entity hatchling = level.getEntitiesOfClass(FireDragonEntity.class, new AABB(incubator).inflate(16)).getFirst();
        assertTrue(DragonCompanionService.isCompanion(hatchling));
        player.closeContainer();

        // The roost sits at (8, 64, -4), clear of the incubator; creative lets it go down without
        // the hatched-dragon check aRoostNeedsAHatchedDragonOutsideCreative covers.
        BlockPos roost = new BlockPos(8, 64, -4);
        assertTrue(use(roost.below(), new ItemStack(MegaDragonContent.DRAGON_ROOST_ITEM.get())).consumesAction());
        use(roost, ItemStack.EMPTY);
        assertInstanceOf(DragonRoostMenu.class, player.containerMenu);
        player.closeContainer();

        // Now that a hatchling exists, growth_ready answers test_ready instead of handing out the
        // test kit.
        assertTrue(launcher.run("megadragons test growth_ready").contains("message.megadragons.roost.test_ready"));
        // Clearing the inventory drops the kit's roost item, so the main hand holds only the feed.
        player.getInventory().clearContent();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MegaDragonContent.DRAGON_GROWTH_FEED.get()));
        assertEquals(InteractionResult.SUCCESS, player.interactOn(hatchling, InteractionHand.MAIN_HAND));
        assertTrue(told().contains("message.megadragons.roost.grown_young"));
        // The hatchling entity is gone after feeding, so the grown dragon is a different entity.
        assertFalse(hatchling.isAlive(), "the grown companion replaces the hatchling");
    }

    @Test
    void incubatorNeedsTheRecoveryQuestOutsideCreative() {
        // In survival and without the recovery quest, the launcher player's placement at (-4, 64,
        // 4) is refused.
        BlockPos floor = new BlockPos(-4, 63, 4);
        assertEquals(InteractionResult.FAIL, use(floor, new ItemStack(MegaDragonContent.DRAGON_INCUBATOR_ITEM.get())));
        assertTrue(level.getBlockState(floor.above()).isAir());
        assertTrue(told().contains("message.megadragons.incubator.rada_required"));
    }

    @Test
    void aRoostNeedsAHatchedDragonOutsideCreative() {
        // A freshly joined player is used so that no hatchling another test gave the launcher
        // player can count as theirs.
        ServerPlayer stranger = join("Stranger");
        BlockPos floor = new BlockPos(-4, 63, -16);
        ItemStack roost = new ItemStack(MegaDragonContent.DRAGON_ROOST_ITEM.get());
        stranger.setItemInHand(InteractionHand.MAIN_HAND, roost);
        // The game mode is called directly because use() only acts for the launcher player.
        assertEquals(InteractionResult.FAIL, stranger.gameMode.useItemOn(stranger, level, roost, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false)));
        assertTrue(level.getBlockState(floor.above()).isAir());
    }

    @Test
    void aDormantNestKeepsItsEgg() {
        BlockPos nest = new BlockPos(-8, 64, -8);
        // The nest is set straight into the world with the ASHEN_FANG lineage, without going
        // through any placement code.
        level.setBlock(nest, MegaDragonContent.DRAGON_EGG_NEST.get().defaultBlockState()
                .setValue(DragonEggNestBlock.LINEAGE, DragonLineage.ASHEN_FANG), 3);
        use(nest, ItemStack.EMPTY);
        assertTrue(told().contains("message.megadragons.egg.dormant"));
        // The nest block stays and the inventory stays empty, so the dormant nest handed no egg
        // over.
        assertTrue(level.getBlockState(nest).is(MegaDragonContent.DRAGON_EGG_NEST.get()));
        assertTrue(player.getInventory().isEmpty());
    }

    @Test
    void theBestiaryOpensWithCurrentRecords() {
        // Clearing the recorded packets keeps earlier traffic out of the count below.
        player.connection.sent().clear();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MegaDragonContent.DRAGON_BESTIARY.get()));
        // useItem, unlike useItemOn, uses the held item without a target block.
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        var payloads = player.connection.sent().stream()
                .filter(ClientboundCustomPayloadPacket.class::isInstance)
                .map(packet -> ((ClientboundCustomPayloadPacket) packet).payload()).toList();
        // Exactly two custom payloads must come from one use, and their order is checked: the
        // snapshot before the open-screen payload.
        assertEquals(2, payloads.size());
        assertInstanceOf(DragonBestiarySnapshotPayload.class, payloads.get(0), "records first, then the screen");
        assertInstanceOf(OpenDragonBestiaryPayload.class, payloads.get(1));
    }

    /**
     * The bird line: a bird comes to a player under the open sky, and seeing it starts the bait quest; the bait the
     * player sets down draws the bird and starts the hunt. It runs first, before another test's player meets the bird.
     */
    @Test
    @Order(1)
    void oneBirdBaitPerWorldAndABirdComesToIt() {
        ResourceLocation bait = ResourceLocation.parse("megadragons:bird_bait");
        // Waits at most ten rounds of 20 ticks, 200 ticks in all, for the bait quest to turn
        // active, stopping as soon as it does.
        for (int i = 0; i < 10 && QuestProgress.status(player, bait) != QuestStatus.ACTIVE; i++) launcher.tick(20);
        assertEquals(QuestStatus.ACTIVE, QuestProgress.status(player, bait), "the bird is seen");
        Entity bird = StymphalianEncounters.activeBird(player);
        // The encounter's bird for this player must be a Stymphalian bird entity.
        assertInstanceOf(com.iafenvoy.iceandfire.entity.StymphalianBirdEntity.class, bird);

        // The player crafts the bait at a table and sets it down.
        player.getInventory().add(new ItemStack(net.minecraft.world.item.Items.COOKED_BEEF));
        // Cooked beef and wheat seeds are the ingredients the bait recipe draws from the
        // inventory.
        player.getInventory().add(new ItemStack(net.minecraft.world.item.Items.WHEAT_SEEDS));
        craft(player, "megadragons:bird_bait");
        // The bait goes on (12, 64, 12); canPlaceBait is checked for that exact spot before
        // placing.
        BlockPos floor = new BlockPos(12, 63, 12);
        assertTrue(StymphalianEncounters.canPlaceBait(player, floor.above()));
        assertTrue(use(floor, held(player, MegaDragonContent.BIRD_BAIT_ITEM.get())).consumesAction());
        assertTrue(level.getBlockState(floor.above()).is(MegaDragonContent.BIRD_BAIT.get()));
        // Placing the bait completes the bait quest and, as the next line checks, starts
        // bird_hunt.
        assertEquals(QuestStatus.COMPLETED, QuestProgress.status(player, bait));
        assertEquals(QuestStatus.ACTIVE, QuestProgress.status(player, ResourceLocation.parse("megadragons:bird_hunt")));
        assertSame(bird, StymphalianEncounters.activeBird(player), "the bird turns to the bait");
        // Distance from the bird to the bait's centre before 40 ticks pass; it must shrink
        // afterwards.
        double before = bird.position().distanceTo(Vec3.atCenterOf(floor.above()));
        launcher.tick(40);
        assertTrue(bird.position().distanceTo(Vec3.atCenterOf(floor.above())) < before, "the bird flies toward the bait");
        // With one bait already down, the check refuses a second spot at (-12, 64, -12).
        assertFalse(StymphalianEncounters.canPlaceBait(player, new BlockPos(-12, 64, -12)));

        BlockPos other = new BlockPos(-12, 63, -12);
        // An actual placement there fails too, and the block stays air.
        assertEquals(InteractionResult.FAIL, use(other, new ItemStack(MegaDragonContent.BIRD_BAIT_ITEM.get())));
        assertTrue(level.getBlockState(other.above()).isAir());
    }

    /** The hunt: the player kills the bird at the bait, picks up the feathers it drops and bundles them at a table. */
    @Test
    @Order(2)
    void theBirdsFeathersMakeTheBundle() {
        // The bird left from the @Order(1) test; this test relies on running right after it.
        Entity bird = StymphalianEncounters.activeBird(player);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(net.minecraft.world.item.Items.DIAMOND_SWORD));
        // Up to 20 blows with ten ticks between them, stopping once the bird is dead.
        for (int i = 0; i < 20 && bird.isAlive(); i++) {
            player.attack(bird);
            launcher.tick(10);
        }
        assertFalse(bird.isAlive());
        assertEquals(QuestStatus.COMPLETED, QuestProgress.status(player, ResourceLocation.parse("megadragons:bird_hunt")));
        // Standing where the bird died for five ticks lets the player pick up the feathers it
        // dropped; going back to the reset spot keeps the crafting table inside the cleared area.
        player.teleportTo(bird.getX(), bird.getY(), bird.getZ());
        launcher.tick(5);
        player.teleportTo(0.5, 64, 0.5);
        craft(player, "iceandfire:stymphalian_feather_bundle");
        // One tick passes before the bundle quest is checked.
        launcher.tick(1);
        assertEquals(QuestStatus.COMPLETED, QuestProgress.status(player, ResourceLocation.parse("megadragons:bird_feather_bundle")));
    }

    /**
     * The companion steps after the First Omen's egg, for a player whose saved history has the egg recovered: the
     * incubator crafted at a table ends `build_dragon_incubator`, and the bound
     * egg set into the placed incubator ends `incubate_first_omen_egg`, so `hatch_first_omen_egg` starts; hatched, a
     * crafted roost set down and crafted growth feed end the roost and feeding steps. It runs
     * last: the players here share one party's quest progress, so the keeper's history recovers the egg for all.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void theRecoveredEggHatchesInACraftedIncubatorAndGrowsAtACraftedRoost() {
        // The keeper is built but joins only after its saved history is written, so the recovered
        // egg is in its data when it enters the server.
        ServerPlayer keeper = new ServerPlayer(launcher.server(), level,
                new GameProfile(UUID.nameUUIDFromBytes("Keeper".getBytes(StandardCharsets.UTF_8)), "Keeper"));
        CompoundTag done = new CompoundTag();
        done.putString("status", "COMPLETED");
        done.putInt("completion_count", 1);
        done.putBoolean("reward_given", true);
        CompoundTag progress = new CompoundTag();
        // The progress record: a data version, and an entries map keyed by quest id holding a
        // completed, rewarded recover_first_omen_egg.
        progress.putInt("data_version", 12);
        progress.put("entries", new CompoundTag());
        progress.getCompound("entries").put("megadragons:recover_first_omen_egg", done);
        keeper.getPersistentData().put("megacore:quest_progress", progress);
        launcher.server().getPlayerList().placeNewPlayer(keeper);
        // Joining with that history makes the incubator step active.
        assertEquals(QuestStatus.ACTIVE, QuestProgress.status(keeper, DragonCompanionService.INCUBATOR_QUEST));

        // Eight iron ingots and a coal supply the incubator recipe.
        keeper.getInventory().add(new ItemStack(net.minecraft.world.item.Items.IRON_INGOT, 8));
        keeper.getInventory().add(new ItemStack(net.minecraft.world.item.Items.COAL));
        craft(keeper, "megadragons:dragon_incubator");
        ItemStack incubator = held(keeper, MegaDragonContent.DRAGON_INCUBATOR_ITEM.get());
        // One tick passes before the incubator step is checked; the crafted incubator then
        // completes it and starts the incubation step.
        launcher.tick(1);
        assertEquals(QuestStatus.COMPLETED, QuestProgress.status(keeper, DragonCompanionService.INCUBATOR_QUEST));
        assertEquals(QuestStatus.ACTIVE, QuestProgress.status(keeper, DragonCompanionService.INCUBATION_QUEST));

        // The keeper sets the incubator on the floor and the egg into it.
        BlockPos floor = new BlockPos(16, 63, -16);
        // Standing two blocks east of the floor keeps the keeper out of the space at (16, 64, -16)
        // where the incubator goes.
        keeper.moveTo(floor.getX() + 2.5, 64, floor.getZ() + 0.5, 0, 0);
        keeper.gameMode.useItemOn(keeper, level, incubator, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
        ItemStack egg = BoundDragonEggItem.create(DragonLineage.FIRST_OMEN, keeper.getUUID(), 0L);
        keeper.setItemInHand(InteractionHand.MAIN_HAND, egg);
        // The egg is used on the incubator itself at floor.above(), not on the floor.
        keeper.gameMode.useItemOn(keeper, level, egg, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor.above()), Direction.UP, floor.above(), false));
        assertTrue(egg.isEmpty(), "the egg goes into the incubator");
        assertEquals(QuestStatus.COMPLETED, QuestProgress.status(keeper, DragonCompanionService.INCUBATION_QUEST));
        assertEquals(QuestStatus.ACTIVE, QuestProgress.status(keeper, DragonCompanionService.HATCH_QUEST));

        // The keeper, an operator as the tester is, shortens the incubation with the test command and hatches the egg.
        launcher.server().getPlayerList().op(keeper.getGameProfile());
        // Run as the keeper's own command source rather than through launcher.run, so the test
        // command acts for the keeper.
        launcher.server().getCommands().performPrefixedCommand(keeper.createCommandSourceStack(),
                "megadragons test incubation_finish");
        // Button 0 of the incubator's menu hatches the egg, after which the roost step turns
        // active.
        useOn(keeper, floor.above(), ItemStack.EMPTY);
        assertTrue(keeper.containerMenu.clickMenuButton(keeper, 0));
        keeper.closeContainer();
        assertEquals(QuestStatus.ACTIVE, QuestProgress.status(keeper, DragonCompanionService.ROOST_QUEST));
        // A roost crafted, set down and opened is the keeper's, which ends the roost step.
        keeper.getInventory().add(new ItemStack(net.minecraft.world.item.Items.STICK, 5));
        // Five sticks and three oak planks supply the roost recipe.
        keeper.getInventory().add(new ItemStack(net.minecraft.world.item.Items.OAK_PLANKS, 3));
        craft(keeper, "megadragons:dragon_roost");
        BlockPos roostFloor = new BlockPos(20, 63, -12);
        // The roost goes on (20, 64, -12), and the next call opens it with an empty hand.
        useOn(keeper, roostFloor, held(keeper, MegaDragonContent.DRAGON_ROOST_ITEM.get()));
        useOn(keeper, roostFloor.above(), ItemStack.EMPTY);
        keeper.closeContainer();
        assertEquals(QuestStatus.COMPLETED, QuestProgress.status(keeper, DragonCompanionService.ROOST_QUEST));
        // The keeper crafts growth feed; with the hatchling's growth readied by the test command and the hatchling
        // called again at the roost, the feed raises it.
        keeper.getInventory().add(new ItemStack(net.minecraft.world.item.Items.COOKED_BEEF));
        // Cooked beef, wheat and sugar supply the growth feed recipe.
        keeper.getInventory().add(new ItemStack(net.minecraft.world.item.Items.WHEAT));
        keeper.getInventory().add(new ItemStack(net.minecraft.world.item.Items.SUGAR));
        craft(keeper, "megadragons:dragon_growth_feed");
        launcher.server().getCommands().performPrefixedCommand(keeper.createCommandSourceStack(),
                "megadragons test growth_ready");
        useOn(keeper, roostFloor.above(), ItemStack.EMPTY);
        // The roost's menu button indexed by the First Omen lineage's ordinal calls the hatchling,
        // which starts the feeding step.
        assertTrue(keeper.containerMenu.clickMenuButton(keeper, DragonLineage.FIRST_OMEN.ordinal()));
        keeper.closeContainer();
        assertEquals(QuestStatus.ACTIVE, QuestProgress.status(keeper, DragonCompanionService.FEED_HATCHLING_QUEST));
        // The keeper's hatchling is called onto the roost.
        Entity hatchling = level.getEntitiesOfClass(FireDragonEntity.class, new AABB(roostFloor).inflate(4),
                dragon -> dragon.isAlive() && DragonCompanionService.isCompanion(dragon)).getFirst();
        // Only the slot selection matters here: it puts the feed in the main hand for interactOn.
        held(keeper, MegaDragonContent.DRAGON_GROWTH_FEED.get());
        assertEquals(InteractionResult.SUCCESS, keeper.interactOn(hatchling, InteractionHand.MAIN_HAND));
        assertEquals(QuestStatus.COMPLETED, QuestProgress.status(keeper, DragonCompanionService.FEED_HATCHLING_QUEST));
    }

    @Test
    void onlyTheOwnerBreaksAnIncubatorAndTheEggComesOut() {
        // A separate owner places the incubator, so the launcher player is a stranger to it.
        ServerPlayer owner = join("Owner");
        owner.setGameMode(GameType.CREATIVE);
        BlockPos floor = new BlockPos(-16, 63, 16);
        BlockPos incubator = floor.above();
        ItemStack item = new ItemStack(MegaDragonContent.DRAGON_INCUBATOR_ITEM.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, item);
        // Clicking the top of (-16, 63, 16) places the incubator at (-16, 64, 16).
        owner.gameMode.useItemOn(owner, level, item, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
        ItemStack egg = BoundDragonEggItem.create(DragonLineage.FIRST_OMEN, owner.getUUID(), 0L);
        owner.setItemInHand(InteractionHand.MAIN_HAND, egg);
        owner.gameMode.useItemOn(owner, level, egg, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(incubator), Direction.UP, incubator, false));
        assertTrue(egg.isEmpty());

        // The launcher player, in survival from reset(), cannot break the owner's incubator:
        // destroyBlock reports false and the block stays.
        assertFalse(player.gameMode.destroyBlock(incubator));
        assertTrue(told().contains("message.megadragons.incubator.foreign"));
        assertTrue(level.getBlockState(incubator).is(MegaDragonContent.DRAGON_INCUBATOR.get()));

        // Survival is needed because a creative break drops no items, and the drop is what is
        // checked.
        owner.setGameMode(GameType.SURVIVAL);
        assertTrue(owner.gameMode.destroyBlock(incubator));
        // Item entities within two blocks of the broken incubator must include an egg bound to the
        // owner.
        var drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(incubator).inflate(2.0));
        assertTrue(drops.stream().anyMatch(drop -> BoundDragonEggItem.belongsTo(drop.getItem(), owner.getUUID())),
                "the bound egg drops with the incubator");
    }

    private static Entity talkTo(String role) {
        // Fails the test if no NPC with that role is loaded.
        Entity npc = SmokeActions.requireLoadedNpc(level, ResourceLocation.parse(role));
        // The player stands one block east of the NPC, at its height, before the interaction
        // opens.
        player.setPos(npc.getX() + 1, npc.getY(), npc.getZ());
        NpcInteractionService.open(player, npc);
        return npc;
    }

    /**
     * The saga's first quest: the commander offers it once the smith is met, the First Omen comes for the player and
     * leaves when the player gets away, and the commander takes the report and sends the player to its lair.
     */
    @Test
    void theCommanderSendsThePlayerAfterTheFirstOmenAndTakesTheReportOfItsRetreat() {
        ResourceLocation first = ResourceLocation.parse("megadragons:first_appearance");
        ResourceLocation lair = ResourceLocation.parse("megadragons:find_scorched_lair");
        // A hundred ticks pass before the player chooses a campaign difficulty.
        launcher.tick(100);
        CampaignDifficultySetupService.choose(player, CampaignDifficulty.NORMAL);
        Entity commander = talkTo("megabic:watch_commander");
        // The smith meeting comes first; swearing the oath at the smith then leads the commander
        // to offer first_appearance.
        SmokeActions.acceptQuestAtNpc(player, commander, ResourceLocation.parse("megabic:shelter_01_meet_smith"));
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, talkTo("megabic:town_smith"), "swear_oath"));
        // Talking again reopens the commander's dialogue; the commander entity from the first talk
        // is reused for the choice.
        talkTo("megabic:watch_commander");
        SmokeActions.acceptQuestAtNpc(player, commander, first);
        // Where the player stood at the commander, kept as the place to run back to.
        BlockPos shelter = player.blockPosition();

        // Going to the planned lair lets its chunks generate, which makes it ready for the dragon.
        BlockPos approach = PreparedLocationWorldgen.plan(level, ResourceLocation.parse("megadragons:first_omen_lair"))
                .orElseThrow().anchors().get(LocationAnchorRole.APPROACH);
        // The approach anchor of the planned lair is where the player goes so the lair's chunks
        // generate.
        player.teleportTo(level, approach.getX() + 0.5, approach.getY(), approach.getZ() + 0.5, 0, 0);
        // Waits at most 20 rounds of 20 ticks, 400 ticks in all, for the lair to be ready.
        for (int i = 0; i < 20 && !WorldQuestLocationPlanning.isReady(level, lair); i++) launcher.tick(20);
        assertTrue(WorldQuestLocationPlanning.isReady(level, lair));
        // With the lair ready, the dragon's roadside trail is found on the road and the player's quest points there.
        for (int i = 0; i < 60 && QuestProgress.target(player, first).isEmpty(); i++) launcher.tick(20);
        // Once the quest has a target, the player goes to the trail's block centre.
        var trail = QuestProgress.target(player, first).orElseThrow();
        player.teleportTo(level, trail.x() + 0.5, trail.y(), trail.z() + 0.5, 0, 0);
        // Each told() drains the queue, so the messages are gathered across rounds until the
        // arrival key shows up or 400 ticks pass.
        String heard = "";
        for (int i = 0; i < 20 && !heard.contains("message.megadragons.named_dragon_arrives"); i++) {
            launcher.tick(20);
            heard += told();
        }
        assertTrue(heard.contains("message.megadragons.named_dragon_arrives"));

        // The player runs back to the shelter: the dragon gives up at the encounter's edge and flies off.
        player.teleportTo(level, shelter.getX() + 0.5, shelter.getY(), shelter.getZ() + 0.5, 0, 0);
        // Waits up to 40 rounds of 20 ticks, 800 ticks, for the quest's progress counter to leave
        // zero.
        for (int i = 0; i < 40 && QuestProgress.current(player, first) == 0; i++) launcher.tick(20);
        assertTrue(told().contains("message.megadragons.appearance_finished"));
        assertEquals(QuestStatus.ACTIVE, QuestProgress.status(player, first), "the report waits for the commander");
        talkTo("megabic:watch_commander");
        // The choice id joins the turn-in prefix with the quest id, e.g.
        // "turn_in_report:megadragons:first_appearance".
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, commander, "turn_in_report:" + first));
        assertEquals(QuestStatus.COMPLETED, QuestProgress.status(player, first));
        assertEquals(QuestStatus.ACTIVE, QuestProgress.status(player, lair));
    }
}
