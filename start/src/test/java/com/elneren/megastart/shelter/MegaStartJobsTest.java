/*
 * Starts one dedicated server with a player and runs megastart's checks against it in a fixed
 * order, because later tests depend on state left by earlier ones. The shelter anchor and its
 * arrival cell are read once in start, and every placement test compares against that cell.
 * Commands go two ways: launcher.run returns the text told to the player, while command returns
 * the dispatcher's integer result, which the tests read as a state ordinal or a success flag. Test
 * 9 marks the shelter failed, so every test ordered after it sees a shelter that is not ready.
 */
package com.elneren.megastart.shelter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneren.megacore.testing.CoreWorldSelfTestsJobsTest;
import com.elneren.megacore.world.NearbySpawnSites;
import com.elneren.megacore.world.road.AuthoredLocationSeedPlan;
import com.elneren.megacore.world.road.LocationSiteSpacing;
import com.elneren.megacore.world.road.OwnedRoadOriginResolver;
import com.elneren.megacore.world.road.RoadOrigin;
import com.elneren.megastart.api.StarterShelterApi;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The jobs of megastart, driven through the mod's own code as the launcher starts it on a fresh world. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MegaStartJobsTest {
    /**
     * One server for the whole class, so state such as the shelter's status and the time of day
     * carries from test to test.
     */
    private static Launcher launcher;
    private static ServerPlayer player;
    private static ServerLevel level;
    /**
     * anchor is the shelter's saved position and arrival is the manor point named "arrival"
     * computed from it. Both are read before any test changes the shelter.
     */
    private static BlockPos anchor;
    private static BlockPos arrival;

    @BeforeAll
    static void start() {
        launcher = Launcher.start(Dist.DEDICATED_SERVER);
        player = launcher.player();
        level = player.serverLevel();
        anchor = SurvivorShelterData.get(level).anchor();
        arrival = SurfaceManorLayout.point(anchor, "arrival");
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    /**
     * Runs a command as the test player and returns the dispatcher's int result rather than the
     * feedback text. Bad syntax throws instead of returning a value.
     */
    private static int command(String line) throws CommandSyntaxException {
        return launcher.server().getCommands().getDispatcher().execute(line, player.createCommandSourceStack());
    }

    @Test
    @Order(1)
    void freshWorldBindsTheShelterSpawnAndSendsThePlayerToItsArrivalCell() {
        // readyShelter holds a value only while the shelter is ready (see test 9), so this also
        // asserts the ready state.
        assertEquals(Optional.of(anchor), StarterShelterApi.readyShelter(level).map(StarterShelterApi.Shelter::anchor));
        assertTrue(SurvivorShelterData.get(level).spawnBound());
        // The world spawn, the player's position and its respawn point must all be the arrival
        // cell.
        assertEquals(arrival, level.getSharedSpawnPos());
        assertEquals(arrival, player.blockPosition());
        assertEquals(arrival, player.getRespawnPosition());
        assertEquals(Level.OVERWORLD, player.getRespawnDimension());
    }

    @Test
    @Order(2)
    void statusTellsTheStateAndReturnsItsOrdinal() throws CommandSyntaxException {
        // The text must carry the ready key, the anchor written as "x y z", and the spawn_bound
        // flag.
        String told = launcher.run("megastart shelter status");
        assertTrue(told.contains("status.ready") && told.contains(anchor.getX() + " " + anchor.getY() + " " + anchor.getZ()), told);
        assertTrue(told.contains("spawn_bound"), told);
        // The command's int result is the state's ordinal, and a ready shelter reports
        // WORLDGEN_READY.
        assertEquals(SurvivorShelterData.State.WORLDGEN_READY.ordinal(), command("megastart shelter status"));
    }

    @Test
    @Order(3)
    void visitTeleportsBackToTheArrivalCell() throws CommandSyntaxException {
        // Moving 200 blocks east first makes the return a real move. visit returns 1 here, against
        // 0 for a shelter that is not ready in test 9.
        player.teleportTo(level, arrival.getX() + 200.5, 90, arrival.getZ() + 0.5, 0, 0);
        assertEquals(1, command("megastart shelter visit"));
        assertEquals(arrival, player.blockPosition());
    }

    @Test
    @Order(4)
    void theRespawnedCopyKeepsTheArrivalFlagAndIsNotSentAgain() {
        // A fresh player with the same profile, filled by restoreFrom with false as on a respawn
        // after death. The test expects that whatever marks the player as already arrived survives
        // the copy.
        ServerPlayer copy = new ServerPlayer(launcher.server(), level, player.getGameProfile());
        copy.restoreFrom(player, false);
        BlockPos away = arrival.offset(300, 10, 0);
        copy.teleportTo(level, away.getX() + 0.5, away.getY(), away.getZ() + 0.5, 0, 0);
        // Joining must leave the copy where it was put: 300 blocks east of and 10 above arrival.
        launcher.server().getPlayerList().placeNewPlayer(copy);
        assertEquals(away, copy.blockPosition());
    }

    @Test
    @Order(5)
    void aNewPlayerIsSentToTheShelterOnItsFirstLogin() {
        // A random UUID makes this a first login. Joining 300 blocks away must land the player on
        // the arrival cell with its respawn set there.
        ServerPlayer other = new ServerPlayer(launcher.server(), level, new GameProfile(UUID.randomUUID(), "Other"));
        other.teleportTo(level, arrival.getX() + 300.5, 90, arrival.getZ() + 0.5, 0, 0);
        launcher.server().getPlayerList().placeNewPlayer(other);
        assertEquals(arrival, other.blockPosition());
        assertEquals(arrival, other.getRespawnPosition());
    }

    /** At night the server's natural spawning puts zombies around the manor, none inside its refuge. */
    @Test
    @Order(6)
    void aZombieNeverSpawnsNaturallyInsideTheManorRefugeButDoesOutside() {
        List<BlockPos> zombies = new ArrayList<>();
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent event) -> {
            // Only naturally spawned zombies are recorded, at their block position when they join
            // the level.
            if (event.getEntity() instanceof Zombie zombie && zombie.getSpawnType() == MobSpawnType.NATURAL) zombies.add(zombie.blockPosition());
        });
        // 14000 is night time, when zombies spawn on the surface.
        launcher.run("time set 14000");
        // Steps the server 20 ticks at a time for up to 1200 ticks. It stops once a zombie joins
        // within 64 blocks of arrival, which is a distSqr below 4096.
        for (int tick = 0; tick < 1200 && zombies.stream().noneMatch(at -> at.distSqr(arrival) < 64 * 64); tick += 20) launcher.tick(20);
        assertTrue(zombies.stream().anyMatch(at -> at.distSqr(arrival) < 64 * 64), zombies.toString());
        // No recorded zombie may stand in the manor refuge, and NearbySpawnSites must refuse the
        // arrival cell itself.
        assertTrue(zombies.stream().noneMatch(at -> SurfaceManorRefuge.contains(level, at)), zombies.toString());
        assertFalse(NearbySpawnSites.allowed(level, arrival));
        // Back to day, so the tests that follow do not run at night.
        launcher.run("time set 1000");
    }

    @Test
    @Order(7)
    void megacoreReceivedTheRoadOriginAndReadyShelterOverImc() {
        BlockPos road = SurfaceManorLayout.point(anchor, "road");
        // The road origin megacore resolves from the world's random state must share x and z with
        // the manor's road point. y is not compared.
        RoadOrigin origin = OwnedRoadOriginResolver.resolve(level.getChunkSource().randomState());
        assertEquals(road.getX(), origin.x());
        assertEquals(road.getZ(), origin.z());
        assertEquals(Optional.of(anchor), OwnedRoadOriginResolver.readyShelterAnchor(level));
    }

    @Test
    @Order(8)
    void theShelterFootprintCoversTheManorAroundItsRoad() {
        // An arbitrary primary position rather than the world's shelter, so the footprint is
        // checked on its own.
        BlockPos primary = new BlockPos(1000, 70, -2000);
        var site = new AuthoredLocationSeedPlan.Site(ResourceLocation.parse("megacore:shelter"), primary, 0, 0,
                Optional.empty(), Optional.empty());
        LocationSiteSpacing.Area area = LocationSiteSpacing.footprint(site);
        // The road point lands on the site's primary; the arrival cell lies inside the manor.
        BlockPos inside = primary.offset(SurfaceManorLayout.local("arrival").subtract(SurfaceManorLayout.local("road")));
        assertTrue(area.minX() <= inside.getX() && inside.getX() <= area.maxX()
                && area.minZ() <= inside.getZ() && inside.getZ() <= area.maxZ(), area.toString());
        // The footprint must differ from a plain Area.around(primary, 48).
        assertFalse(area.equals(LocationSiteSpacing.Area.around(primary, 48)));
    }

    @Test
    @Order(9)
    void aShelterThatIsNotReadyIsReportedAndCannotBeVisited() throws CommandSyntaxException {
        // Marks the shelter failed with reason "test". This persists for every test ordered after
        // this one.
        SurvivorShelterData.get(level).markFailed("test");
        // Once failed, status returns FAILED's ordinal, visit reports shelter.not_ready and
        // returns 0, and neither the API nor megacore's resolver reports an anchor any longer.
        assertEquals(SurvivorShelterData.State.FAILED.ordinal(), command("megastart shelter status"));
        assertTrue(launcher.run("megastart shelter visit").contains("shelter.not_ready"));
        assertEquals(0, command("megastart shelter visit"));
        assertTrue(StarterShelterApi.readyShelter(level).isEmpty());
        assertTrue(OwnedRoadOriginResolver.readyShelterAnchor(level).isEmpty());
    }

    @Test
    @Order(10)
    void theTemperateOverworldPutsSnowyTaigaNorthAndDesertSouthOfTheShelter() {
        // Fixed world coordinates 1368 blocks north (negative z) and south of the origin, not
        // positions relative to the shelter.
        player.teleportTo(-4.5, 80, -1368.5);
        assertTrue(level.getBiome(player.blockPosition()).is(Biomes.SNOWY_TAIGA));
        player.teleportTo(-4.5, 80, 1368.5);
        assertTrue(level.getBiome(player.blockPosition()).is(Biomes.DESERT));
        // Returns the player to the arrival cell for the next test.
        player.teleportTo(arrival.getX() + 0.5, arrival.getY(), arrival.getZ() + 0.5);
    }

    @Test
    @Order(11)
    void theSeaFarPastTheMainlandsCoastIsOcean() {
        // A point 6848 blocks east on z 0 must be ocean, while the arrival cell must not be.
        player.teleportTo(6848.5, 63, 0.5);
        assertTrue(level.getBiome(player.blockPosition()).is(BiomeTags.IS_OCEAN));
        assertFalse(level.getBiome(arrival).is(BiomeTags.IS_OCEAN));
        player.teleportTo(arrival.getX() + 0.5, arrival.getY(), arrival.getZ() + 0.5);
    }

    /** megastart's river surface aquifer (its NoiseChunk mixin) fills a river bed up to the river's own water level. */
    @Test
    @Order(12)
    void aRiverAboveSeaLevelHoldsWaterUpToItsLevel() {
        // Finds megastart's river density inside the noise router's depth function.
        RiverValleyDensity rivers = RiverValleyDensity.find(level.getChunkSource().randomState().router().depth());
        // Scans a 4096-block square centred on the origin every 16 blocks, which gives 257 by 257
        // samples. Only the first point that qualifies is tested.
        for (int x = -2048; x <= 2048; x += 16) {
            for (int z = -2048; z <= 2048; z += 16) {
                int water = rivers.waterLevel(x, z);
                // Skips points whose river water is at or below sea level, that lie more than 4
                // from the river network, or whose terrain height is above water - 4. What remains
                // is a bed at least 4 below a raised water level.
                if (water <= level.getSeaLevel() || rivers.network().sample(x, z).distance() > 4
                        || rivers.height(new DensityFunction.SinglePointContext(x, 0, z)) > water - 4) continue;
                // The block just under the water level must be water and the block at it air. For
                // a water level of 80, that is water at y 79 and air at y 80.
                assertEquals(Blocks.WATER, level.getBlockState(new BlockPos(x, water - 1, z)).getBlock(), x + "," + z);
                assertTrue(level.getBlockState(new BlockPos(x, water, z)).isAir(), x + "," + z);
                // One qualifying river point is enough, so the test ends here.
                return;
            }
        }
        // Reached only when no point in the whole scan qualified.
        throw new AssertionError("no river above sea level near the shelter");
    }

    /**
     * megastart's manor self-test, fresh and then resumed on the saved world, each in a server of its own as
     * `./mega server -Dmegastart.manorSmoke=fresh -Dlauncher.join=false </dev/null` runs it: every check passes but
     * the native tree fixture (no tree feature is stood in), which also keeps its NPC action watch from starting.
     */
    @Test
    @Order(13)
    void theManorSelfTestFailsOnlyOnTheNativeTreeFixture() throws Exception {
        // Both modes share one temporary world directory, and fresh runs first, so resume works on
        // the world fresh saved.
        Path world = Files.createTempDirectory("manor");
        for (String mode : new String[] {"fresh", "resume"}) {
            String told = CoreWorldSelfTestsJobsTest.serve(world, "megastart.manorSmoke=" + mode, "launcher.join=false");
            // The expected line lists exactly one failure, whose producer list is empty.
            assertTrue(told.contains("B18_SMOKE FAIL mode=" + mode
                    + " failures=[Native tree fixture missing vanilla or modded producer: []]"), told);
        }
    }
}
