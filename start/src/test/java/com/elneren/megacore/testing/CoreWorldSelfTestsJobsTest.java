package com.elneren.megacore.testing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.elneren.megacore.world.SpawnEcology;
import com.elneren.megacore.world.SpawnEcologyConfig;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * megacore's world and road self-tests, switched on by their properties as `./mega server -D…=true` does, run by the
 * server to their end; a resume half runs in the next start on the world the first one saved.
 */
public class CoreWorldSelfTestsJobsTest {
    /** Self-tests of the world's roads that share one start; the road self-test halts the server when done. */
    private static final List<String> SWITCHES = List.of("megacore.roadTopologySmoke");
    /** What the server logged (standard error, where the log goes). */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static boolean halted;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("fml.gameDir", Files.createTempDirectory("core-world").toString());
        SWITCHES.forEach(property -> System.setProperty(property, "true"));
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                err.write(b);
                log.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        Launcher launcher = Launcher.start(Dist.DEDICATED_SERVER);
        launcher.tick(6000);
        halted = !launcher.server().isRunning();
        launcher.stop(); // the server saves its world
    }

    @Test
    void roadTopologySelfTestPassesAndHaltsTheServer() {
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("ROAD_CHUNK_SMOKE PASS"));
        assertTrue(halted);
    }

    /**
     * The resume half reads its switch as the mods load, so it runs in a server of its own on the same game
     * directory, as a second `./mega server -Dmegacore.roadChunkResumeSmoke=true </dev/null` there would.
     */
    @Test
    void theNextStartFindsTheSavedRoadsAndLairs() throws Exception {
        assertTrue(serve(Path.of(System.getProperty("fml.gameDir")), "megacore.roadChunkResumeSmoke")
                .contains("ROAD_CHUNK_SMOKE RESUME_PASS"));
    }

    /**
     * The world spawn self-test runs to its report, its natural spawns now made by the server's spawn cycle: it fails only
     * on the 20 elites, the aquatic elite and the distant elite fixture, which nothing here names; the next start finds
     * the opened elites still open and the saved vacancy held.
     */
    @Test
    void theWorldSpawnSelfTestFailsOnlyOnTheElitesNothingNames() throws Exception {
        Path world = Files.createTempDirectory("core-spawn");
        List<String> switches = List.of("launcher.join=false", "megacore.worldSpawnSmoke",
                "megacore.worldSpawnSmoke.unlockQuest=megabic:missing_watch_20_lord_pumpkinhead",
                "megacore.worldSpawnSmoke.nextQuest=megacataclysm:act2_01_find_soul_forge_rift");
        String report = serve(world, switches.toArray(String[]::new));
        assertTrue(report.contains("B05_SMOKE FAIL") && report.contains(" failures=[approved elite catalog is incomplete: 1, elite world progression: "
                + "java.util.NoSuchElementException: No value present, full broad elite budget blocks empty nearby reserve]"), report);
        List<String> resume = new ArrayList<>(switches);
        resume.add("megacore.worldSpawnSmoke.resume");
        String resumed = serve(world, resume.toArray(String[]::new));
        assertTrue(resumed.contains("B05_SMOKE PASS cases=4"), resumed);
    }

    /** A second start on the saved world: the player stands in the open 48 blocks east of the shelter's arrival, at night. */
    private static Launcher night;

    private static Launcher night() {
        if (night != null) return night;
        night = Launcher.start(Dist.DEDICATED_SERVER);
        ServerPlayer player = night.player();
        int x = player.getBlockX() + 48, z = player.getBlockZ();
        player.teleportTo(player.serverLevel(), x + 0.5, player.serverLevel().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z + 0.5, 0, 0);
        night.run("time set 14000");
        for (int i = 0; i < 30 && naturalHostiles(player).isEmpty(); i++) night.tick(100);
        night.tick(200); // to the next census
        return night;
    }

    @AfterAll
    static void stopNight() {
        if (night != null) night.stop();
    }

    private static List<Mob> naturalHostiles() {
        return naturalHostiles(night().player());
    }

    private static List<Mob> naturalHostiles(ServerPlayer player) {
        return player.serverLevel().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(128),
                mob -> mob.getSpawnType() == MobSpawnType.NATURAL && SpawnEcology.hostile(mob.getType()));
    }

    /** Hostiles spawn naturally around the player at night, within megacore's night budget, and its census counts them. */
    @Test
    void atNightHostilesSpawnAroundThePlayerWithinMegacoresBudgetAndItsCensusCountsThem() {
        int hostiles = naturalHostiles().size();
        assertTrue(hostiles > 0 && hostiles <= SpawnEcologyConfig.ordinaryCap(false) + SpawnEcologyConfig.nearbyCap(false),
                String.valueOf(hostiles));
        Matcher census = Pattern.compile("SPAWN_ECOLOGY census dimension=minecraft:overworld day=false chunks=\\d+ ordinary=(\\d+) .* nearby=(\\d+) ")
                .matcher(log.toString(StandardCharsets.UTF_8));
        int counted = 0;
        while (census.find()) counted = Integer.parseInt(census.group(1)) + Integer.parseInt(census.group(2));
        assertTrue(counted > 0, log.toString(StandardCharsets.UTF_8).lines().filter(line -> line.contains("census")).toList().toString());
    }

    /** The tag's natural elite, the witch, listed in the biome's monsters, never spawns naturally before the Act II milestone. */
    @Test
    void aNaturalWitchIsRefusedBeforeTheActTwoMilestone() {
        assertFalse(naturalHostiles().isEmpty());
        assertTrue(naturalHostiles().stream().noneMatch(mob -> mob.getType() == EntityType.WITCH));
    }

    /** Starts the server in its own process in the game directory with the switches on (or set to a value), to the end of input; what it printed. */
    public static String serve(Path gameDir, String... switches) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(argument -> argument.startsWith("-javaagent:")).toList());
        for (String property : switches) command.add("-D" + property + (property.contains("=") ? "" : "=true"));
        command.addAll(List.of("-Dfml.gameDir=" + gameDir, "-cp", System.getProperty("java.class.path"), Launcher.class.getName()));
        Process server = new ProcessBuilder(command).directory(gameDir.toFile()).redirectErrorStream(true).start();
        server.getOutputStream().close(); // the end of input: the server ticks on until it halts
        String output = new String(server.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, server.waitFor(), output);
        return output;
    }
}
