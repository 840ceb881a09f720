/*
 * Checks megacore's per-player services (party, bestiary, currency, cinematic protection, current
 * location, fast travel, map teleport, pebble renewal and mob-effect tracking) on one dedicated
 * server that the launcher starts once for the whole class. Every test shares the same static
 * launcher, player and level, and the tests have no set order, so inventory, position, difficulty
 * and the record of sent packets carry from one test into the next in whatever order JUnit runs
 * them. Tests act on the server directly or through its command and network entry points. They
 * then check the resulting world state or the custom payloads that `sent` pulls from the player's
 * connection.
 */
package com.elneren.megacore.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneren.megacore.bestiary.BestiaryEntryRepository;
import com.elneren.megacore.cinematic.CinematicParticipation;
import com.elneren.megacore.currency.CurrencyContent;
import com.elneren.megacore.currency.CurrencyNetwork;
import com.elneren.megacore.currency.CurrencyService;
import com.elneren.megacore.party.WorldPartyData;
import com.elneren.megacore.travel.JourneyMapArrivalResolver;
import com.elneren.megacore.travel.SurfacePebbleRenewal;
import com.elneren.megacore.travel.SurfacePebbles;
import com.elneren.megacore.world.CampaignDifficulty;
import com.elneren.megacore.world.CampaignDifficultySetupService;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Party, bestiary, currency, cinematic, location and travel jobs of megacore, as the launcher starts them. */
class PlayerServicesJobsTest {
    /**
     * Started once in `start` and stopped in `stop`, so every test runs against the same live
     * server.
     */
    private static Launcher launcher;
    private static ServerPlayer player;
    private static ServerLevel level;

    @BeforeAll
    static void start() {
        // A dedicated-server start, so all game logic under test runs on the server side and the
        // client only appears as the packets recorded on the player's connection.
        launcher = Launcher.start(Dist.DEDICATED_SERVER);
        player = launcher.player();
        level = player.serverLevel();
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    /**
     * Keeps only custom-payload packets, unwraps them and keeps those of the requested type, in
     * the order they were sent, so `getLast()` is the newest one. The list covers the whole
     * session, including payloads from earlier tests, and is empty if none of that type was sent.
     */
    private static <T> List<T> sent(Class<T> type) {
        return player.connection.sent().stream()
                .filter(ClientboundCustomPayloadPacket.class::isInstance)
                .map(packet -> ((ClientboundCustomPayloadPacket) packet).payload())
                .filter(type::isInstance).map(type::cast).toList();
    }

    @Test
    void joiningPlayerIsRegisteredInTheWorldPartyAndStatusNamesThem() {
        WorldPartyData party = WorldPartyData.get(level);
        assertTrue(party.isRegistered(player.getUUID()));
        assertFalse(launcher.run("megacore party status").isEmpty());
        // Gives the server ten ticks before looking for a party snapshot that lists this player.
        launcher.tick(10);
        assertTrue(sent(PartySnapshotPayload.class).stream()
                .anyMatch(snapshot -> snapshot.members().stream().anyMatch(m -> m.playerId().equals(player.getUUID()))));
    }

    @Test
    void bestiaryEntriesLoadFromDataAndAreSyncedOnLogin() {
        assertTrue(BestiaryEntryRepository.byId(ResourceLocation.parse("megacore:zombie")).isPresent());
        assertEquals("boss", BestiaryEntryRepository.byId(ResourceLocation.parse("megacore:wither")).orElseThrow().rank());
        assertFalse(sent(BestiarySyncPayload.class).isEmpty());
    }

    @Test
    void coinsAreBankedOnLoginAndSpentOnlyWhenAffordable() {
        // Twelve coins are put in the inventory, and removing and re-placing the player runs the
        // login path, which takes them out of the inventory (count 0) and credits them so that 12
        // is affordable.
        player.getInventory().add(new ItemStack(CurrencyContent.GOLD_COIN.get(), 12));
        launcher.server().getPlayerList().remove(player);
        launcher.server().getPlayerList().placeNewPlayer(player);
        assertEquals(0, player.getInventory().countItem(CurrencyContent.GOLD_COIN.get()));
        assertTrue(CurrencyService.canAfford(player, 12));
        // 13 is more than the 12 credited, so the spend is refused; spending 5 then succeeds and
        // the newest sync carries the remaining 12 - 5 = 7 as the string "7".
        assertFalse(CurrencyService.trySpend(player, 13));
        assertTrue(CurrencyService.trySpend(player, 5));
        assertEquals("7", sent(CurrencyNetwork.Sync.class).getLast().count());
        // A negative amount is not affordable.
        assertFalse(CurrencyService.canAfford(player, -1));
    }

    @Test
    void cinematicSceneKeepsNearbyPlayersFromHarmUntilItEnds() {
        // Until the campaign difficulty is chosen the player takes no damage at all.
        CampaignDifficultySetupService.choose(player, CampaignDifficulty.NORMAL);
        // A plain object serves only as the scene's identity; the same instance must be passed to
        // `end`.
        Object scene = new Object();
        CinematicParticipation.begin(scene, level, player::position, () -> true, 200, 16.0);
        float health = player.getHealth();
        // While the scene is active, `hurt` reports no damage and health stays exactly as it was.
        assertFalse(player.hurt(level.damageSources().generic(), 4.0F));
        assertEquals(health, player.getHealth());
        assertTrue(sent(CinematicStatusPayload.class).getLast().active());
        CinematicParticipation.end(scene);
        assertFalse(sent(CinematicStatusPayload.class).getLast().active());
        // Once the scene ends and an inactive status is sent, the same 4-point hit lands again.
        assertTrue(player.hurt(level.damageSources().generic(), 4.0F));
    }

    @Test
    void currentLocationIsSentOnChangeOnly() {
        launcher.tick(20);
        int before = sent(CurrentLocationPayload.class).size();
        // At least one location payload has been sent by now, naming the player's current
        // dimension.
        assertTrue(before >= 1);
        assertEquals(level.dimension().location().toString(), sent(CurrentLocationPayload.class).getLast().dimension());
        launcher.tick(40);
        // Forty more ticks without moving add no payload, so the count taken before is unchanged.
        assertEquals(before, sent(CurrentLocationPayload.class).size());
        // Far from every authored location the name is cleared.
        player.teleportTo(player.getX() + 5000.0, player.getY(), player.getZ());
        launcher.tick(20);
        // After a 5000-block move east and 20 ticks, the newest payload carries an empty name key.
        assertEquals("", sent(CurrentLocationPayload.class).getLast().nameKey());
    }

    @Test
    void fastTravelToAnUnreadableLocationIsAnsweredWithANotice() {
        // `handleOnServer` reports the request as handled even though the text names no location;
        // the reply is a sync whose notice ends in the unknown-location key.
        assertTrue(NetworkRegistry.handleOnServer(player, new FastTravelRequestPayload("Not A Location!")));
        assertTrue(sent(FastTravelSyncPayload.class).getLast().notice().endsWith("notice.megacore.fast_travel.unknown"));
    }

    @Test
    void aJourneyMapSurfaceRequestLandsThePlayerStandingOnTheSurface() {
        // The requested Y of 20 is not where the player lands in surface mode; the checks below
        // only need X within 4 of -120 (that is, -124 to -116) and Z within 4 of 64.
        assertTrue(NetworkRegistry.handleOnServer(player, new JourneyMapTeleportRequestPayload(
                new BlockPos(-120, 20, 64), level.dimension().location(), JourneyMapArrivalResolver.Mode.SURFACE)));
        launcher.tick(1);
        BlockPos feet = player.blockPosition();
        assertTrue(Math.abs(feet.getX() + 120) <= 4 && Math.abs(feet.getZ() - 64) <= 4, feet.toString());
        // The feet sit at the motion-blocking heightmap height of the landing column, in air, with
        // a solid block underneath.
        assertEquals(level.getHeight(Heightmap.Types.MOTION_BLOCKING, feet.getX(), feet.getZ()), feet.getY());
        assertTrue(level.getBlockState(feet).isAir());
        assertFalse(level.getBlockState(feet.below()).isAir());
    }

    @Test
    void naturalPebblesBreakIntoOneFlintAndGrowBackADayLater() {
        BlockPos pos = new BlockPos(40, 120, 40);
        BlockState pebbles = SurfacePebbles.BLOCK.get().defaultBlockState();
        // Pebbles cannot stand on planks but can on stone; both placements use `setBlockAndUpdate`
        // so the block below is really in place when `canSurvive` reads it.
        level.setBlockAndUpdate(pos.below(), Blocks.OAK_PLANKS.defaultBlockState());
        assertFalse(pebbles.canSurvive(level, pos));
        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        assertTrue(pebbles.canSurvive(level, pos));
        // Only clients are notified here, and `natural` then marks the position so that breaking
        // it schedules a regrowth.
        level.setBlock(pos, pebbles, Block.UPDATE_CLIENTS);
        SurfacePebbleRenewal.natural(level, pos);
        assertTrue(player.gameMode.destroyBlock(pos));
        // Breaking yields exactly one flint, counted over all item entities within 2 blocks of the
        // position.
        assertEquals(1, level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2.0)).stream()
                .filter(item -> item.getItem().is(Items.FLINT)).mapToInt(item -> item.getItem().getCount()).sum());
        LevelChunk chunk = level.getChunkAt(pos);
        long due = chunk.getData(SurfacePebbleRenewal.INDEX).deadline(pos.asLong());
        // The deadline kept in the chunk's data is the current game time plus `RENEWAL_TICKS`.
        assertEquals(level.getGameTime() + SurfacePebbleRenewal.RENEWAL_TICKS, due);
        // One tick before the deadline, `tickChunk` leaves the spot empty; at the deadline itself
        // it puts the pebbles back, so the deadline is inclusive.
        level.setGameTime(due - 1);
        SurfacePebbleRenewal.tickChunk(level, chunk);
        assertTrue(level.getBlockState(pos).isAir());
        level.setGameTime(due);
        SurfacePebbleRenewal.tickChunk(level, chunk);
        assertTrue(level.getBlockState(pos).is(SurfacePebbles.BLOCK.get()));
    }

    @Test
    void aPoisonedZombieShowsItsPoisonOnceItComesIntoThePlayersTrackingRange() {
        Zombie zombie = EntityType.ZOMBIE.create(level);
        // 100 blocks away, one tick after the poison is added, the player has received no effect
        // packet for this zombie's id.
        zombie.moveTo(player.getX() + 100, player.getY(), player.getZ());
        level.addFreshEntity(zombie);
        zombie.addEffect(new MobEffectInstance(MobEffects.POISON, 1200));
        launcher.tick(1);
        assertFalse(player.connection.sent().stream().anyMatch(packet -> packet instanceof ClientboundUpdateMobEffectPacket effect
                && effect.getEntityId() == zombie.getId()));
        // Moved to 3 blocks away, the zombie comes into range, and within one tick an effect
        // packet for its id reaches the player.
        zombie.moveTo(player.getX() + 3, player.getY(), player.getZ());
        launcher.tick(1);
        assertTrue(player.connection.sent().stream().anyMatch(packet -> packet instanceof ClientboundUpdateMobEffectPacket effect
                && effect.getEntityId() == zombie.getId()));
    }
}
