/*
 * Exercises MegaMalum on one dedicated server started before all tests. The launcher's player and
 * level live in static fields that every test and helper share, so inventory, persistent data and
 * quest state left by one test are seen by the next; several tests clear the inventory first for
 * that reason. The tests check course data, workshop reports sent on the player's connection, the
 * two books, station memory, weapon attunement and Torvin's gate and price. The longest one walks
 * the whole course through the lesson, place, use and rite helpers. Others place prepared worldgen
 * plans through placed and check the starter grant and what a clone keeps.
 */
package com.elneren.megamalum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.PreparedLocationWorldgen;
import com.elneren.megacore.network.TrackQuestPayload;
import com.elneren.megacore.npc.NpcInteractionService;
import com.elneren.megacore.npc.NpcRoleRegistry;
import com.elneren.megacore.npc.SurvivorNpcEntity;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.testing.SmokeActions;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestMigrationAuthority;
import com.elneren.megacore.quest.QuestRepository;
import com.sammy.malum.common.block.curiosities.spirit_catalyzer.SpiritCatalyzerCoreBlockEntity;
import com.sammy.malum.registry.common.MalumAttachmentTypes;
import com.sammy.malum.registry.common.block.MalumBlocks;
import com.sammy.malum.registry.common.item.MalumItems;
import io.netty.buffer.Unpooled;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.TrialSpawnerBlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;

/** MegaMalum's jobs as the launcher starts it. */
class MalumJobsTest {
    /**
     * Shared by every test and helper: all interactions, inventories and quest states belong to
     * this one player.
     */
    private static Launcher launcher;
    private static ServerPlayer player;
    private static ServerLevel level;

    @BeforeAll
    static void start() {
        launcher = Launcher.start(Dist.DEDICATED_SERVER);
        player = launcher.player();
        level = player.serverLevel();
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    /**
     * Every workshop progress payload the player's connection has recorded so far, in send order.
     * The list grows across tests, so checks compare sizes before and after rather than absolute
     * counts.
     */
    private static List<WorkshopProgressPayload> sent() {
        return player.connection.sent().stream()
                .filter(ClientboundCustomPayloadPacket.class::isInstance)
                .map(packet -> ((ClientboundCustomPayloadPacket) packet).payload())
                .filter(WorkshopProgressPayload.class::isInstance).map(WorkshopProgressPayload.class::cast).toList();
    }

    @Test
    void packagedCourseHoldsEveryLessonTheCodeNames() {
        for (String id : List.of("first_pages", "story_awakening", "story_trial", "story_first_alloy", "story_totem_base",
                "story_healing", "story_soulwood", "story_sapling", "story_crystal", "story_brazier", "story_pact",
                "story_unbinding", "story_copper")) {
            assertNotNull(SpiritCourse.find(id), id);
        }
        // The healing lesson is of the rite kind, performed at a totem rather than obtained.
        assertEquals("rite", SpiritCourse.find("story_healing").kind());
    }

    @Test
    void finishedDeviceIsReportedToNearbyPlayersOnly() {
        // Three blocks east of the player, well within reporting range.
        BlockPos near = player.blockPosition().offset(3, 0, 0);
        // The chest entity is built without being placed in the level; only the position and
        // result passed to complete are checked on the payload.
        ChestBlockEntity device = new ChestBlockEntity(near, Blocks.CHEST.defaultBlockState());
        int before = sent().size();
        WorkshopProgress.complete(level, device, new ItemStack(Items.GOLD_INGOT), near.getCenter());
        WorkshopProgressPayload payload = sent().getLast();
        // Exactly one new payload, so the finish was reported once.
        assertEquals(before + 1, sent().size());
        assertEquals("workshop.megamalum.ready", payload.state());
        assertTrue(payload.result().is(Items.GOLD_INGOT));
        // The buffer carries the registry access that the item stack's stream codec needs, so the
        // round trip below covers the result item too.
        RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
        WorkshopProgressPayload.CODEC.encode(wire, payload);
        WorkshopProgressPayload decoded = WorkshopProgressPayload.CODEC.decode(wire);
        assertEquals(List.of(near, "workshop.megamalum.ready"), List.of(decoded.pos(), decoded.state()));
        assertTrue(decoded.result().is(Items.GOLD_INGOT));
        // Two hundred blocks away the same finish must send nothing, leaving the count at before +
        // 1.
        BlockPos far = player.blockPosition().offset(200, 0, 0);
        WorkshopProgress.complete(level, new ChestBlockEntity(far, Blocks.CHEST.defaultBlockState()),
                new ItemStack(Items.GOLD_INGOT), Vec3.atCenterOf(far));
        assertEquals(before + 1, sent().size());
    }

    @Test
    void readingTheEncyclopediaTurnsItIntoMalumsBook() {
        // Cleared so the contains checks see only what reading the book leaves behind.
        player.getInventory().clearContent();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MegaMalum.ENCYCLOPEDIA.get()));
        // Calls the item's use directly rather than through the game mode.
        MegaMalum.ENCYCLOPEDIA.get().use(level, player, InteractionHand.MAIN_HAND);
        assertTrue(player.getInventory().contains(new ItemStack(MalumItems.ENCYCLOPEDIA_ARCANA.get())));
        assertFalse(player.getInventory().contains(new ItemStack(MegaMalum.ENCYCLOPEDIA.get())));
        // Reading also marks the course's intro as read in the player's course data.
        assertTrue(SpiritCourse.readData(player).getBoolean("read_intro"));
    }

    @Test
    void rightClickingMalumsOwnBookCountsAsReadingIt() {
        // The flag set by the previous read is removed first, so the assertion proves this
        // right-click sets it again.
        SpiritCourse.data(player).remove("read_intro");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MalumItems.ENCYCLOPEDIA_ARCANA.get()));
        // Goes through the game mode, the same path a client's use packet takes on the server.
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertTrue(SpiritCourse.readData(player).getBoolean("read_intro"));
    }

    @Test
    void placingAStationRemembersItAndClaimsIt() {
        // The block three blocks west under the player's feet level; the furnace goes on top of
        // it.
        BlockPos floor = player.blockPosition().offset(-3, -1, 0);
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        // A furnace block item made on the spot rather than the registered one; the station is
        // recognised from the placed block.
        ItemStack furnace = new ItemStack(new BlockItem(Blocks.FURNACE, new Item.Properties()));
        player.setItemInHand(InteractionHand.MAIN_HAND, furnace);
        player.gameMode.useItemOn(player, level, furnace, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
        // Remembered stations are kept per kind in course data, here the list under furnace.
        ListTag furnaces = SpiritCourse.readData(player).getCompound("stations").getList("furnace", Tag.TAG_COMPOUND);
        // The newest entry holds the placed furnace, one above the clicked floor, as a packed
        // long.
        assertEquals(floor.above().asLong(), furnaces.getCompound(furnaces.size() - 1).getLong("pos"));
        // The placed block entity is also claimed for the player in its persistent data.
        assertEquals(player.getUUID(), level.getBlockEntity(floor.above()).getPersistentData().getUUID("megamalum:course_actor"));
        // A block that is no station is not remembered.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE));
        // Stone placed on top of the furnace lands two above the floor and must not be remembered.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor.above()), Direction.UP, floor.above(), false));
        assertFalse(SpiritCourse.readData(player).getCompound("stations").contains("stone"));
    }

    @Test
    void attunedWeaponExposesTheSoulOfWhatItStrikes() {
        // The course's attuned greatsword variant.
        ItemStack greatsword = SoulAttunement.creativeVariant("megacore:weathered_greatsword");
        assertTrue(SoulAttunement.attuned(greatsword));
        // Awakening something that is not a weapon the course knows is rejected with an exception.
        assertThrows(IllegalArgumentException.class, () -> SoulAttunement.awaken(new ItemStack(Items.APPLE)));
        // The strikes are vanilla ones: the player leaves the battle mode the course's greatsword put them in.
        EpicFightCapabilities.getServerPlayerPatch(player).toVanillaMode(true);
        // The iron sword is the control: the same strike without attunement.
        for (ItemStack weapon : List.of(greatsword, new ItemStack(Items.IRON_SWORD))) {
            // A fresh zombie for each weapon, so exposure from the first strike cannot carry into
            // the second check.
            Zombie zombie = new Zombie(EntityType.ZOMBIE, level);
            // One block south of the player, inside melee reach.
            zombie.setPos(player.getX(), player.getY(), player.getZ() + 1);
            level.addFreshEntity(zombie);
            player.setItemInHand(InteractionHand.MAIN_HAND, weapon);
            player.attack(zombie);
            // Only the attuned greatsword leaves the struck zombie's soul exposed.
            assertEquals(weapon == greatsword, zombie.getData(MalumAttachmentTypes.LIVING_SOUL_INFO).isExposed());
        }
    }

    @Test
    void lookingAtAnIdleCatalyzerAsksForFuel() {
        // Malum's catalyzer block is not stood in: its core entity sits in a stone block in front of the player's eyes.
        BlockPos at = BlockPos.containing(player.getEyePosition()).south(2);
        level.setBlock(at, Blocks.STONE.defaultBlockState(), 3);
        level.setBlockEntity(new SpiritCatalyzerCoreBlockEntity(BlockEntityType.FURNACE, at, Blocks.STONE.defaultBlockState()));
        player.setYRot(0);
        player.setXRot(0);
        // The check expects the fuel request to have been sent within these five ticks.
        launcher.tick(5);
        // The newest workshop report must be the catalyzer's request for fuel.
        assertEquals("workshop.megamalum.catalyzer_fuel", sent().getLast().state());
    }

    @Test
    void torvinKeepsTheCourseClosedUntilTheSmithIsMetWhileTheAwakeningPaysInSoulstones() {
        // Every lesson's quest must be registered, or the course could hand out a quest that does
        // not exist.
        for (CourseLesson lesson : SpiritCourse.LESSONS) {
            assertTrue(QuestRepository.get(lesson.questId()).isPresent(), lesson.id());
        }
        // The first survivor NPC with Torvin's role within 256 blocks of the player.
        var torvin = level.getEntitiesOfClass(SurvivorNpcEntity.class, player.getBoundingBox().inflate(256),
                npc -> MalumIntro.TORVIN.equals(npc.roleId())).getFirst();
        // One block east of Torvin, close enough for the interaction to open.
        player.teleportTo(level, torvin.getX() + 1, torvin.getY(), torvin.getZ(), 0, 0);
        NpcInteractionService.open(player, torvin);
        var role = NpcRoleRegistry.find(MalumIntro.TORVIN).orElseThrow();
        assertInstanceOf(TorvinMalumRole.class, role);
        // Until megabic's shelter_01_meet_smith is completed the course stays closed: no Malum option, and megacore
        // refuses the course's first quest even to the course's own migration.
        assertTrue(role.dialogue(player).options().stream().noneMatch(option -> option.id().startsWith("megamalum")));
        // Choosing the awakening anyway is refused with the requirements reason key.
        assertEquals("message.megamalum.awaken_requirements", role.handleChoice(player, "megamalum_awaken").reasonKey());
        // A migration intent from the course's own native-story authority is still refused.
        assertFalse(QuestActivationAuthority.activate(player,
                new QuestActivationIntent.Migration(MalumIntro.QUEST, QuestMigrationAuthority.MALUM_NATIVE_STORY)));
        // The awakening's price: two refined soulstones, taken only when the inventory holds both.
        var price = List.of(new CourseLesson.Need(MalumIntro.SOULSTONE.toString(), false, 2, "", ""));
        Item soulstone = BuiltInRegistries.ITEM.get(MalumIntro.SOULSTONE);
        player.getInventory().clearContent();
        // Three stones: enough for one payment, with one left over.
        player.getInventory().add(new ItemStack(soulstone, 3));
        // The first payment takes two, leaving one.
        assertTrue(CourseInventory.pay(player, price));
        // One stone is short of two, so the second payment fails.
        assertFalse(CourseInventory.pay(player, price));
        // Still one stone: a failed payment takes nothing.
        assertEquals(1, player.getInventory().countItem(soulstone));
    }

    /**
     * Requires the role's NPC to be loaded, puts the player one block east of it and opens the
     * interaction; returns the NPC for later choices.
     */
    private static Entity talkTo(String role) {
        Entity npc = SmokeActions.requireLoadedNpc(level, ResourceLocation.parse(role));
        player.setPos(npc.getX() + 1, npc.getY(), npc.getZ());
        NpcInteractionService.open(player, npc);
        return npc;
    }

    private static QuestStatus status(String quest) {
        return QuestProgress.status(player, ResourceLocation.parse(quest));
    }

    @Test
    void afterTheSmithsOathTorvinLeadsTheCourseFromTheBookThroughTheAwakeningItsRitesAndThePactAndTheUnbindingToTheTrialChamber() {
        // The world runs a hundred ticks before the walk begins.
        launcher.tick(100);
        player.getInventory().clearContent();
        // The commander gives the smith quest, and Torvin's swear_oath choice completes it.
        Entity commander = talkTo("megabic:watch_commander");
        SmokeActions.acceptQuestAtNpc(player, commander, ResourceLocation.parse("megabic:shelter_01_meet_smith"));
        Entity torvin = talkTo("megabic:town_smith");
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, torvin, "swear_oath"));
        assertEquals(QuestStatus.COMPLETED, status("megabic:shelter_01_meet_smith"));
        // A copy of what is held after the oath, since the hand is next given the book; it is put
        // back before the awakening.
        ItemStack weapon = player.getMainHandItem().copy();
        // Meeting the smith opens the course: Torvin's first lesson is given with Malum's book.
        assertEquals(QuestStatus.ACTIVE, status("megamalum:first_pages"));
        assertTrue(MalumIntro.hasBook(player));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MalumItems.ENCYCLOPEDIA_ARCANA.get()));
        // Reading the book, as checked in the earlier test, marks it read before first_pages is
        // reported.
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        // Reported first, then the awakening accepted, in that order.
        for (String choice : List.of("megamalum_report_first_pages", "megamalum_accept_story_awakening")) {
            NpcInteractionService.choose(player, SmokeActions.npcChoice(player, torvin, choice));
        }
        assertEquals(QuestStatus.COMPLETED, status("megamalum:first_pages"));
        Item soulstone = BuiltInRegistries.ITEM.get(MalumIntro.SOULSTONE);
        // Three stones; the awakening takes two, which leaves the one asserted below.
        player.getInventory().add(new ItemStack(soulstone, 3));
        // The awakening attunes the main-hand item, so the weapon goes back into the hand.
        player.setItemInHand(InteractionHand.MAIN_HAND, weapon);
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, torvin, "megamalum_awaken"));
        assertEquals(1, player.getInventory().countItem(soulstone));
        assertTrue(SoulAttunement.attuned(player.getMainHandItem()));
        assertEquals(QuestStatus.COMPLETED, status("megamalum:story_awakening"));
        // An obtain lesson: it points at the spirit altar the player placed; carrying the alloy completes it, and Torvin
        // takes the report.
        BlockPos altar = player.blockPosition().offset(4, -1, -4);
        // The altar block ends up at altar.above(), which is why the expected target is one higher
        // than the altar position.
        lesson(torvin, "story_first_alloy", () -> {
            place(altar, MalumItems.SPIRIT_ALTAR);
            // Handled on the server as if the client had asked to track the quest.
            NetworkRegistry.handleOnServer(player, new TrackQuestPayload("megamalum:story_first_alloy"));
            // Twenty ticks for the tracked target to be worked out before it is read.
            launcher.tick(20);
            assertEquals(new QuestTarget(level.dimension().location(), altar.getX(), altar.getY() + 1, altar.getZ()),
                    QuestProgress.target(player, ResourceLocation.parse("megamalum:story_first_alloy")).orElseThrow());
            // Carrying the alloy is what completes this obtain lesson.
            player.getInventory().add(new ItemStack(MalumItems.HALLOWED_GOLD_INGOT));
        });
        // Two totem bases in the inventory complete this lesson.
        lesson(torvin, "story_totem_base", () -> player.getInventory().add(new ItemStack(MalumItems.RUNEWOOD_TOTEM_BASE, 2)));
        // The rite lessons: a totem base the player placed, runewood logs stacked on it and carved with spirits, then
        // the base used: the totem assembles its poles and performs the rite they spell.
        BlockPos floor = player.blockPosition().offset(4, -1, 4);
        // Three poles carved sacred, sacred, arcane on a runewood base four blocks east and four
        // blocks south.
        lesson(torvin, "story_healing", () -> rite(floor, MalumItems.RUNEWOOD_TOTEM_BASE,
                List.of(MalumItems.SACRED_SPIRIT, MalumItems.SACRED_SPIRIT, MalumItems.ARCANE_SPIRIT)));
        assertEquals(QuestStatus.COMPLETED, status("megamalum:story_healing"));
        // Two blocks further east, so its poles do not touch the healing totem's.
        lesson(torvin, "story_soulwood", () -> rite(floor.east(2), MalumItems.RUNEWOOD_TOTEM_BASE,
                java.util.Collections.nCopies(5, MalumItems.ARCANE_SPIRIT)));
        // This rite is performed on a soulwood base.
        lesson(torvin, "story_sapling", () -> rite(floor.east(4), MalumItems.SOULWOOD_TOTEM_BASE,
                java.util.Collections.nCopies(5, MalumItems.ARCANE_SPIRIT)));
        lesson(torvin, "story_crystal", () -> player.getInventory().add(new ItemStack(MalumItems.SCARSTONE)));
        lesson(torvin, "story_brazier", () -> player.getInventory().add(new ItemStack(MalumItems.SOULBINDING_BRAZIER)));
        // The pact: the player binds the pact's geas at the brazier; the unbinding: used empty-handed, the brazier
        // undoes the geas and rejects the player.
        BlockPos brazier = floor.offset(-3, 0, 0);
        lesson(torvin, "story_pact", () -> {
            place(brazier, MalumItems.SOULBINDING_BRAZIER);
            // The pact is used on the brazier block that place put on top of the stone.
            use(brazier.above(), new ItemStack(MalumItems.PACT_OF_THE_RAVENOUS));
        });
        // Used empty-handed, the brazier undoes the geas.
        lesson(torvin, "story_unbinding", () -> use(brazier.above(), ItemStack.EMPTY));
        // No geas remains on the player after the unbinding.
        assertTrue(com.sammy.malum.core.handlers.GeasEffectHandler.getGeasEffects(player).isEmpty());
        assertEquals(QuestStatus.COMPLETED, status("megamalum:story_unbinding"));
        // The last lesson: Torvin reveals the trial chamber, the journal leads there, and the visit is reported back.
        lesson(torvin, "story_trial", () -> {
            // The handler accepts the tracking request.
            assertTrue(NetworkRegistry.handleOnServer(player, new TrackQuestPayload("megamalum:story_trial")));
            launcher.tick(20);
            QuestTarget chamber = QuestProgress.target(player, ResourceLocation.parse("megamalum:story_trial")).orElseThrow();
            // To the centre of the chamber target's block.
            player.teleportTo(level, chamber.x() + 0.5, chamber.y(), chamber.z() + 0.5, 0, 0);
            // Twenty ticks for the visit to register before the report.
            launcher.tick(20);
            // The chamber's access stands there: the entrance on its tuff brick sill.
            assertTrue(level.getBlockState(BlockPos.containing(player.position()).below()).is(Blocks.TUFF_BRICKS));
        });
    }

    /** Accepts the lesson at Torvin, does what it asks, and reports it back to him. */
    private static void lesson(Entity torvin, String id, Runnable work) {
        // Next to Torvin before accepting, since an earlier step may have left the player
        // elsewhere.
        player.teleportTo(level, torvin.getX() + 1, torvin.getY(), torvin.getZ(), 0, 0);
        // Choice ids follow the megamalum_accept_ and megamalum_report_ pattern plus the lesson
        // id.
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, torvin, "megamalum_accept_" + id));
        assertEquals(QuestStatus.ACTIVE, status("megamalum:" + id));
        // Runs the lesson's own steps while its quest is active.
        work.run();
        // Forty ticks let the finished work count toward the quest.
        launcher.tick(40);
        // Back to Torvin, since the work may have moved the player, as the trial lesson does.
        player.teleportTo(level, torvin.getX() + 1, torvin.getY(), torvin.getZ(), 0, 0);
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, torvin, "megamalum_report_" + id));
        assertEquals(QuestStatus.COMPLETED, status("megamalum:" + id));
    }

    /** Sneaking, the player places the item's block on top of the block at pos. */
    private static void place(BlockPos pos, Item item) {
        // Stone at pos with six air blocks above, so placement lands one above pos and up to five
        // stacked poles fit.
        level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        for (int y = 1; y <= 6; y++) level.setBlock(pos.above(y), Blocks.AIR.defaultBlockState(), 3);
        // Sneaking makes the click place the held item instead of interacting with the block
        // clicked.
        player.setShiftKeyDown(true);
        use(pos, new ItemStack(item));
        player.setShiftKeyDown(false);
    }

    /**
     * Holds the item in the main hand and clicks the top face of pos at its centre through the
     * game mode.
     */
    private static void use(BlockPos pos, ItemStack held) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        player.gameMode.useItemOn(player, level, held, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** Places the base, stacks one carved runewood pole per spirit on it and uses the base until its rite is performed. */
    private static void rite(BlockPos floor, Item base, List<Item> spirits) {
        place(floor, base);
        // For each spirit, clicking the top of floor.above(i + 1) places a log at floor.above(i +
        // 2), and that log is then carved. For three spirits the logs sit at floor.above(2) to
        // floor.above(4).
        for (int i = 0; i < spirits.size(); i++) {
            // Sneaking places the log rather than using the block below.
            player.setShiftKeyDown(true);
            use(floor.above(i + 1), new ItemStack(MalumItems.RUNEWOOD_LOG));
            player.setShiftKeyDown(false);
            use(floor.above(i + 2), new ItemStack(spirits.get(i)));
        }
        // Empty-handed use of the base, one above the floor, starts the rite.
        use(floor.above(), ItemStack.EMPTY);
        // Twenty ticks per pole plus forty: 100 ticks for three spirits, 140 for five.
        launcher.tick(20 * (spirits.size() + 2));
    }

    /** Places a prepared start in each of its chunks, as chunk generation does once megacore's injection hands it the start. */
    private static PreparedLocationWorldgen.Plan placed(ResourceLocation id) {
        // Fails the test if no plan can be made for the id here.
        PreparedLocationWorldgen.Plan plan = PreparedLocationWorldgen.plan(level, id).orElseThrow();
        for (ChunkPos chunk : plan.chunks()) {
            // One bounding box per chunk covers the chunk's whole column from the lowest build
            // height to the top block, so each call places only that chunk's slice of the start.
            plan.start().placeInChunk(level, level.structureManager(), level.getChunkSource().getGenerator(), level.getRandom(),
                    new BoundingBox(chunk.getMinBlockX(), level.getMinBuildHeight(), chunk.getMinBlockZ(),
                            chunk.getMaxBlockX(), level.getMaxBuildHeight() - 1, chunk.getMaxBlockZ()), chunk);
        }
        // Returned so tests can read its pieces, anchors and commit check.
        return plan;
    }

    @Test
    void preparedTrialChamberHoldsItsBreezeSpawnerUnderTheShaft() {
        // Places the trial chamber plan in every chunk it covers.
        PreparedLocationWorldgen.Plan plan = placed(TrialChamberWorldgen.ID);
        // The last piece is the chamber's access piece.
        assertInstanceOf(TrialAccessPiece.class, plan.start().getPieces().getLast());
        // The breeze anchor holds a trial spawner's block entity.
        assertInstanceOf(TrialSpawnerBlockEntity.class, level.getBlockEntity(plan.anchors().get(TrialChamberWorldgen.BREEZE)));
        // The plan's own pre-commit check accepts what was placed.
        assertTrue(plan.beforeCommit().test(level, plan));
    }

    @Test
    void preparedWeepingWellHoldsItsConduit() {
        // Places the weeping well plan in every chunk it covers.
        PreparedLocationWorldgen.Plan plan = placed(WellWorldgen.ID);
        assertTrue(plan.beforeCommit().test(level, plan));
        // Seven blocks east of the primary anchor lies deepslate brick.
        assertTrue(level.getBlockState(plan.anchors().get(LocationAnchorRole.PRIMARY).east(7)).is(Blocks.DEEPSLATE_BRICKS));
    }

    @Test
    void startedStarterGrantDeliversMalumsBookAndSoulstonesOnce() {
        player.getInventory().clearContent();
        // A begun grant is stored under the starter key, where the following ticks find it.
        player.getPersistentData().put("megamalum:starter", StarterGrant.EMPTY.begin().save());
        // Twenty ticks for the pending grant to be delivered.
        launcher.tick(20);
        assertTrue(player.getInventory().contains(new ItemStack(MalumItems.ENCYCLOPEDIA_ARCANA.get())));
        // The grant includes two refined soulstones.
        assertEquals(2, player.getInventory().countItem(MalumItems.REFINED_SOULSTONE));
        // Once delivered, the grant is no longer pending.
        assertFalse(MalumIntro.state(player).pending());
        // A delivered grant gives no second book; only Torvin's recovery would reopen it.
        player.getInventory().clearContent();
        launcher.tick(20);
        assertFalse(MalumIntro.hasBook(player));
    }

    @Test
    void aTotemBaseThePlayerRightClicksIsRememberedAsItsStation() {
        // Four blocks east and two south of the player, at foot level.
        BlockPos base = player.blockPosition().offset(4, 0, 2);
        level.setBlock(base, MalumBlocks.RUNEWOOD_TOTEM_BASE.defaultBlockState(), 3);
        // A right-click on the top face of the base with whatever is held.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(base), Direction.UP, base, false));
        // Some remembered runewood_totem_base station matches the base's coordinates.
        assertTrue(SpiritCourse.stations(player, "runewood_totem_base").stream()
                .anyMatch(t -> t.x() == base.getX() && t.y() == base.getY() && t.z() == base.getZ()));
    }

    @Test
    void cloneCarriesTheTrialTagAndTheStarterGrant() {
        // A trial record marked entered, stored alongside a begun starter grant.
        CompoundTag trial = new CompoundTag();
        trial.putBoolean("entered", true);
        player.getPersistentData().put("megamalum:well_trial", trial);
        player.getPersistentData().put("megamalum:starter", StarterGrant.EMPTY.begin().save());
        ServerPlayer clone = new ServerPlayer(level.getServer(), level, player.getGameProfile());
        // With false, restoreFrom takes the death-respawn path rather than the keep-everything
        // copy.
        clone.restoreFrom(player, false);
        // The trial record survives the copy.
        assertTrue(clone.getPersistentData().getCompound("megamalum:well_trial").getBoolean("entered"));
        // The begun grant survives too, so the clone counts as started.
        assertTrue(MalumIntro.state(clone).started());
    }
}
