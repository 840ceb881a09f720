/*
 * Starts one dedicated server with a player for the whole class and checks megabossesrise's island
 * work through the mod's own classes: reset commands on world data, the planned islands, pier,
 * ship and ports, the Sirok nest and Azhariq sandstorm, the login weather snapshot and its codec,
 * item use, refused saves and packets, the ship's journal lectern, the kraken scene's shield, and
 * the gating of the island quest lines. The launcher, overworld and player are shared static
 * state, so one test's teleports, world data changes and quest history edits are still there for
 * the tests that run after it. The class sets no method order.
 */
package com.elneren.megabossesrise;

import static org.junit.jupiter.api.Assertions.*;

import com.BreadRes.DesertStorms.logic.SandstormManager;
import com.elneren.megacore.currency.CurrencyContent;
import com.elneren.megacore.location.PreparedLocationWorldgen;
import com.elneren.megacore.npc.SurvivorNpcEntity;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestRepository;
import com.elneren.megacore.world.CampaignDifficulty;
import com.elneren.megacore.world.CampaignDifficultySetupService;
import com.elneren.megacore.world.NearbySpawnSites;
import com.elneren.megastart.api.OffshoreIslandRegistry;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import net.unusual.block_factorys_bosses.entity.boss.kraken.KrakenCinematicEntity;
import net.unusual.block_factorys_bosses.init.BossesRiseEntities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs of megabossesrise that run on the stand-in server, through the mod's own code. */
class BossesRiseJobsTest {
    /**
     * Set once in start and released in stop; every test uses the same server.
     */
    private static Launcher launcher;
    private static ServerLevel level;
    private static ServerPlayer player;

    @BeforeAll
    static void start() {
        launcher = Launcher.start(Dist.DEDICATED_SERVER);
        // All the islands, plans and world data the tests look up live in the overworld.
        level = launcher.server().overworld();
        player = launcher.player();
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    /**
     * Looks through the packets recorded on the player's connection for custom payloads that carry
     * a weather snapshot, and returns the first one; orElseThrow fails the calling test if none
     * was sent.
     */
    private static WhiteIslandWeatherNetwork.Snapshot loginSnapshot() {
        return player.connection.sent().stream().filter(ClientboundCustomPayloadPacket.class::isInstance)
                .map(p -> ((ClientboundCustomPayloadPacket) p).payload())
                .filter(WhiteIslandWeatherNetwork.Snapshot.class::isInstance)
                .map(WhiteIslandWeatherNetwork.Snapshot.class::cast).findFirst().orElseThrow();
    }

    /**
     * Wraps a growable unpooled Netty buffer with the server's registry access, which
     * registry-aware codecs need for both encoding and decoding.
     */
    private static RegistryFriendlyByteBuf buffer() {
        return new RegistryFriendlyByteBuf(Unpooled.buffer(), launcher.server().registryAccess());
    }

    @Test
    void resetCommandsReopenOnlyATestWin() {
        // With no test win recorded, the ashlord reset has nothing to reopen and answers None.
        assertEquals("None", launcher.run("megabossesrise ashlord reset_test"));
        SirokWorldData sirok = SirokWorldData.get(level);
        // Setting testEncounter before finish marks this as a test win, and only that kind of win
        // lets the sirok reset below reopen it.
        sirok.testEncounter = true;
        sirok.finish();
        assertTrue(sirok.finished());
        // The command answers with the name of the boss whose win it reopened.
        assertEquals("Sirok", launcher.run("megabossesrise sirok reset_test"));
        assertFalse(sirok.finished());
        AshlordWorldData ashlord = AshlordWorldData.get(level);
        // With testEncounter false, finish records a real victory, which the reset must leave in
        // place.
        ashlord.testEncounter = false;
        ashlord.finish();
        // A real victory stays: the command answers that there was nothing to reset.
        assertEquals("None", launcher.run("megabossesrise ashlord reset_test"));
        assertTrue(ashlord.finished());
    }

    @Test
    void newWorldPlansTheIslandsThePierTheShipAndThePorts() {
        var white = OffshoreIslandRegistry.find(level, YetiQuest.ISLAND).orElseThrow();
        var azhariq = OffshoreIslandRegistry.find(level, SirokQuest.ISLAND).orElseThrow();
        assertEquals(Direction.NORTH, white.direction());
        assertEquals(Direction.SOUTH, azhariq.direction());
        assertEquals(ResourceLocation.parse("megabossesrise:azhariq_v4"), azhariq.templateId());
        assertTrue(KrakenWorldData.get(level).hasPlan);
        // The sailor-home anchor of the pier plan and the spawner anchor of the ship plan are
        // compared on x only, and a larger x lies further east.
        BlockPos pier = PreparedLocationWorldgen.plan(level, KrakenQuest.PIER).orElseThrow().anchors().get(KrakenQuest.SAILOR_HOME);
        BlockPos ship = PreparedLocationWorldgen.plan(level, KrakenQuest.SHIP).orElseThrow().anchors().get(KrakenQuest.SPAWNER);
        assertTrue(ship.getX() > pier.getX(), "the ship lies east, out at sea from the pier");
        // allMatch holds only if every port id in CardinalPorts.IDS already has a prepared plan in
        // the new world.
        assertTrue(CardinalPorts.IDS.values().stream().allMatch(id -> PreparedLocationWorldgen.plan(level, id).isPresent()));
    }

    @Test
    void theOneHertzTickPlacesTheNativeSirokNestOnceAPlayerLoadsIt() {
        BlockPos arena = OffshoreIslandRegistry.find(level, SirokQuest.ISLAND).orElseThrow().marker("arena");
        // The player stands on the arena marker and 20 ticks pass, one second at 20 ticks per
        // second, so the once-a-second check runs while the player has the area loaded.
        player.teleportTo(arena.getX() + 0.5, arena.getY(), arena.getZ() + 0.5);
        launcher.tick(20);
        assertTrue(SirokWorldData.get(level).arenaPlaced);
        // The block six west, one down and five north of the marker must no longer be air, which
        // shows the nest was built into the world and not only flagged.
        assertFalse(level.getBlockState(arena.offset(-6, -1, -5)).isAir());
    }

    @Test
    void theAzhariqIslandChunksHoldTheIslandSand() {
        BlockPos camp = OffshoreIslandRegistry.find(level, SirokQuest.ISLAND).orElseThrow().marker("camp");
        player.teleportTo(camp.getX() + 0.5, camp.getY(), camp.getZ() + 0.5);
        // getChunk loads the camp's chunk at once and generates it if needed, so the block under
        // the camp can be read without waiting for ticks.
        level.getChunk(camp);
        assertTrue(level.getBlockState(camp.below()).is(Blocks.SAND));
    }

    @Test
    void theAzhariqSandstormBlowsFromTheLevelTickButSparesThePlayerInIt() {
        BlockPos camp = OffshoreIslandRegistry.find(level, SirokQuest.ISLAND).orElseThrow().marker("camp");
        player.teleportTo(camp.getX() + 0.5, camp.getY(), camp.getZ() + 0.5);
        level.getChunk(camp);
        // Three ticks let the level tick set up the storm data before its counter is read.
        launcher.tick(3);
        AzhariqStormData storm = AzhariqStormData.get(level);
        assertTrue(storm.initialized);
        // The storm counter advances once per level tick, so after two more ticks it must be
        // exactly two higher; for example 5 becomes 7.
        int tick = storm.tick;
        launcher.tick(2);
        assertEquals(tick + 2, storm.tick);
        // The first comma-separated field of counts() must be the server-player count and must not
        // be zero; the whole string is the failure message.
        assertTrue(StormWindPolicy.counts().startsWith("server-player="), StormWindPolicy.counts());
        assertNotEquals("server-player=0", StormWindPolicy.counts().split(",")[0]);
    }

    @Test
    void theAzhariqSandstormOutlastsItsStormLengthAndStillBlowsAMob() {
        BlockPos camp = OffshoreIslandRegistry.find(level, SirokQuest.ISLAND).orElseThrow().marker("camp");
        player.teleportTo(camp.getX() + 0.5, camp.getY(), camp.getZ() + 0.5);
        // 7000 ticks take the storm counter past 7000, and the sandstorm must still be active
        // after that long.
        launcher.tick(7000);
        assertTrue(AzhariqStormData.get(level).tick > 7000);
        assertTrue(SandstormManager.isActive());
        Zombie zombie = EntityType.ZOMBIE.create(level);
        // With its AI off the zombie does not move by itself, so any horizontal shift within the
        // next five ticks comes from the storm.
        zombie.setNoAi(true);
        zombie.moveTo(camp.getX() + 2.5, camp.getY(), camp.getZ() + 0.5);
        level.addFreshEntity(zombie);
        Vec3 start = zombie.position();
        launcher.tick(5);
        // horizontalDistance ignores y, so falling does not count as being blown; the zombie must
        // move more than 0.01 blocks across the ground.
        assertTrue(zombie.position().subtract(start).horizontalDistance() > 0.01, zombie.position().toString());
    }

    @Test
    void spawnSearchKeepsAwayFromTheIslandLandingAndArena() {
        var azhariq = OffshoreIslandRegistry.find(level, SirokQuest.ISLAND).orElseThrow();
        // Spawning is refused at the landing and 40 blocks east of the arena marker, so the
        // exclusion around the arena reaches at least that far, while a mainland point at 300, 70,
        // 300 stays allowed.
        assertFalse(NearbySpawnSites.allowed(level, azhariq.landing()));
        assertFalse(NearbySpawnSites.allowed(level, azhariq.marker("arena").offset(40, 0, 0)));
        assertTrue(NearbySpawnSites.allowed(level, new BlockPos(300, 70, 300)));
    }

    @Test
    void loginSendsTheIslandWeatherSnapshotThatSurvivesTheWire() {
        // The snapshot is taken from what was sent when the launcher's player joined, so no
        // weather needs to tick first.
        var snapshot = loginSnapshot();
        var white = OffshoreIslandRegistry.find(level, YetiQuest.ISLAND).orElseThrow();
        // The storm part must equal the one WhiteIslandStorm.from builds from the White Island's
        // record.
        assertEquals(WhiteIslandStorm.from(white), snapshot.storm());
        assertNotNull(snapshot.sandstorm());
        assertNotNull(snapshot.rain());
        RegistryFriendlyByteBuf buf = buffer();
        // The snapshot is encoded and then decoded from the same buffer, and the result must be
        // equal to the original.
        WhiteIslandWeatherNetwork.Snapshot.CODEC.encode(buf, snapshot);
        assertEquals(snapshot, WhiteIslandWeatherNetwork.Snapshot.CODEC.decode(buf));
    }

    @Test
    void suppliesAndSpawnEggsDoTheirUse() {
        // The inventory is cleared first so that the exact counts below hold whatever earlier
        // tests left in it.
        player.getInventory().clearContent();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(KrakenContent.SUPPLIES.get()));
        // Using the supplies must add 8 gold coins and 16 cooked beef and use up the supplies
        // stack.
        player.getMainHandItem().use(level, player, InteractionHand.MAIN_HAND);
        assertEquals(8, player.getInventory().countItem(CurrencyContent.GOLD_COIN.get()));
        assertEquals(16, player.getInventory().countItem(Items.COOKED_BEEF));
        assertEquals(0, player.getInventory().countItem(KrakenContent.SUPPLIES.get()));

        // The stone floor at 20, 63, 20 gives the egg a solid top face to be used on; flag 3
        // updates neighbours and sends the change to clients.
        BlockPos floor = new BlockPos(20, 63, 20);
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        ItemStack egg = new ItemStack(KrakenContent.RESEARCHER_EGG.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, egg);
        // The egg is used on the floor's up face the way a right-click on that block would use it.
        player.gameMode.useItemOn(player, level, egg, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
        // Exactly one survivor NPC must stand within two blocks of the floor, it must have the
        // researcher role, and the egg stack must be used up.
        List<SurvivorNpcEntity> npcs = level.getEntitiesOfClass(SurvivorNpcEntity.class, new AABB(floor).inflate(2));
        assertEquals(1, npcs.size());
        assertEquals(SirokQuest.RESEARCHER, npcs.get(0).roleId());
        assertTrue(egg.isEmpty());
    }

    @Test
    void badSavesAndBadPacketsAreRefused() {
        // A save without the exact version stays loaded but refuses every access.
        assertThrows(IllegalStateException.class, () -> SirokWorldData.load(new CompoundTag(), level.registryAccess()).requireValid());
        // A real save from the current world data is changed to reported true with defeated false,
        // and that combination must also fail requireValid.
        CompoundTag reported = SirokWorldData.get(level).save(new CompoundTag(), level.registryAccess());
        reported.putBoolean("reported", true);
        reported.putBoolean("defeated", false);
        assertThrows(IllegalStateException.class, () -> SirokWorldData.load(reported, level.registryAccess()).requireValid());
        // A rain coast of fewer than three points is rejected before any list is built.
        RegistryFriendlyByteBuf buf = buffer();
        // The packet is built field by field up to a coast point count of 2, with no point data
        // written after that count.
        buf.writeResourceLocation(ResourceLocation.parse("minecraft:overworld"));
        buf.writeBoolean(false);
        buf.writeBoolean(false);
        buf.writeBoolean(true);
        for (int i = 0; i < 4; i++) buf.writeInt(i);
        buf.writeVarInt(8);
        buf.writeBoolean(true);
        buf.writeBoolean(true);
        buf.writeDouble(0);
        buf.writeDouble(0);
        // No point data follows this count, so reading on would fail with Netty's
        // IndexOutOfBoundsException instead; only a check on the count itself gives the
        // IllegalArgumentException the test expects.
        buf.writeVarInt(2);
        assertThrows(IllegalArgumentException.class, () -> WhiteIslandWeatherNetwork.Snapshot.CODEC.decode(buf));
    }

    /** After the Kraken's fall, the player right-clicks the journal lectern on the ship: the book, and the journal step done. */
    @Test
    void theShipsJournalLecternGivesTheJournalAndCompletesTheJournalStep() {
        // The player's saved history has the sailor, the sail out, the crew and the Kraken done; the world's, the Kraken beaten.
        CompoundTag progress = player.getPersistentData().getCompound("megacore:quest_progress");
        // Each entry is written in the form megacore reads for a completed quest: the status, a
        // completion count of 1 and the reward already given.
        progress.putInt("data_version", 12);
        CompoundTag entries = progress.getCompound("entries");
        for (ResourceLocation quest : List.of(KrakenQuest.INTRO, KrakenQuest.SAIL, KrakenQuest.CREW, KrakenQuest.FIGHT)) {
            CompoundTag done = new CompoundTag();
            done.putString("status", "COMPLETED");
            done.putInt("completion_count", 1);
            done.putBoolean("reward_given", true);
            entries.put(quest.toString(), done);
        }
        progress.put("entries", entries);
        player.getPersistentData().put("megacore:quest_progress", progress);
        // initializePlayer reads the progress again from the persistent data that was just
        // rewritten.
        QuestService.initializePlayer(player);
        // With the Kraken marked beaten and the difficulty set through the command, the journal
        // step must now be active.
        KrakenWorldData.get(level).defeated = true;
        launcher.run("megacore difficulty normal");
        assertEquals(QuestStatus.ACTIVE, QuestProgress.status(player, KrakenQuest.JOURNAL));
        BlockPos ship = PreparedLocationWorldgen.plan(level, KrakenQuest.SHIP).orElseThrow().anchors().get(KrakenQuest.SPAWNER);
        player.teleportTo(ship.getX() + 0.5, ship.getY() + 1, ship.getZ() + 0.5);
        // Polls every 20 ticks, for at most 600 ticks, until the world data records that the
        // journal lectern has been placed at the ship.
        for (int i = 0; i < 30 && !KrakenWorldData.get(level).journalPlaced; i++) launcher.tick(20);
        BlockPos lectern = KrakenQuest.site(launcher.server(), KrakenQuest.SHIP).requireAnchor(KrakenQuest.JOURNAL_ANCHOR);
        assertTrue(level.getBlockState(lectern).is(Blocks.LECTERN));
        // The player right-clicks the lectern's top face with whatever is in hand, and that alone
        // must complete the step and give the journal.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(lectern), Direction.UP, lectern, false));
        assertEquals(QuestStatus.COMPLETED, QuestProgress.status(player, KrakenQuest.JOURNAL));
        assertTrue(KrakenContent.hasJournal(player));
    }

    /** The kraken's intro scene shields the player watching it, until the scene is gone. */
    @Test
    void theKrakensIntroSceneShieldsThePlayerWatchingIt() {
        CampaignDifficultySetupService.choose(player, CampaignDifficulty.NORMAL); // till then the player takes no damage
        KrakenCinematicEntity scene = new KrakenCinematicEntity(BossesRiseEntities.CINEMATIC_KRAKEN.get(), level);
        scene.setPos(player.position());
        level.addFreshEntity(scene);
        scene.playAnimation(-1);
        // invulnerableTime is cleared before each hit, so leftover hit immunity cannot be the
        // reason damage is refused.
        player.invulnerableTime = 0;
        assertFalse(player.hurt(level.damageSources().generic(), 2.0F));
        scene.discard();
        // One tick lets the level remove the discarded scene before the second hit.
        launcher.tick(1);
        player.invulnerableTime = 0;
        assertTrue(player.hurt(level.damageSources().generic(), 2.0F));
        // Gives back the 2 health the second hit took.
        player.heal(2.0F);
    }

    /**
     * Every stage the four island lines name ships, and each line's first offer waits for the boss its code names:
     * the First Omen for the volcano, the Ancient Remnant for Azhariq, the Leviathan for the sailor's intro, Maledictus
     * for the White Island. None of them is beaten at a fresh start (AshlordLineJobsTest beats the First Omen).
     */
    @Test
    void islandLinesShipEveryStageAndWaitForTheBossThatOpensThem() {
        // The two intros are not in the STAGES lists, so 25 counts the intros plus the stages of
        // all four lines, and a stage listed twice would be counted twice.
        List<ResourceLocation> stages = new ArrayList<>(List.of(SirokQuest.INTRO, KrakenQuest.INTRO));
        for (List<ResourceLocation> line : List.of(AshlordQuest.STAGES, SirokQuest.STAGES, KrakenQuest.STAGES, YetiQuest.STAGES)) {
            stages.addAll(line);
        }
        assertEquals(25, stages.size());
        for (ResourceLocation stage : stages) {
            assertTrue(QuestRepository.get(stage).isPresent(), stage.toString());
        }
        // Each line's first offer is tried as an NPC activation from its giver, and none may be
        // activatable while no opening boss has been beaten.
        for (var offer : List.of(new QuestActivationIntent.Npc(AshlordQuest.SHORE, AshlordQuest.HOST),
                new QuestActivationIntent.Npc(SirokQuest.SHORE, SirokQuest.RESEARCHER),
                new QuestActivationIntent.Npc(KrakenQuest.INTRO, ResourceLocation.parse("megabic:watch_commander")),
                new QuestActivationIntent.Npc(KrakenQuest.SAIL, KrakenQuest.SAILOR),
                new QuestActivationIntent.Npc(YetiQuest.SHORE, YetiQuest.HUNTER))) {
            assertFalse(QuestActivationAuthority.canActivate(player, offer), offer.questId().toString());
        }
    }
}
