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

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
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
     * The world spawn self-test runs to its report: the evoker keeps its fang spell while its summon never starts, a
     * natural elite (the tag's witch) is refused until the Act II milestone opens it, and the census hook the spawn
     * ecology adds to the chunk source counts the remote herd; the next start keeps the opened elites. (Its other checks
     * need the 20 elites, an aquatic one and the game's biome spawn lists, which nothing here names.)
     */
    @Test
    void theWorldSpawnSelfTestGatesTheEvokerAndNaturalElitesAndTakesTheCensus() throws Exception {
        Path world = Files.createTempDirectory("core-spawn");
        List<String> switches = List.of("launcher.join=false", "megacore.worldSpawnSmoke",
                "megacore.worldSpawnSmoke.unlockQuest=megabic:missing_watch_20_lord_pumpkinhead",
                "megacore.worldSpawnSmoke.nextQuest=megacataclysm:act2_01_find_soul_forge_rift");
        String report = serve(world, switches.toArray(String[]::new)).lines()
                .filter(line -> line.contains("B05_SMOKE") && line.contains(" cases=")).findFirst().orElseThrow();
        for (String failure : List.of("empty summon", "native fang attack", "natural elite add admitted", "natural elite placement",
                "Act II gate", "blocked after Act II", "elite milestone", "elites", "remote native", "native wildlife:", "overlap",
                "second actor")) {
            assertFalse(report.contains(failure), failure + " in " + report);
        }
        // Its resume half, in the next start there, finds the opened elites still open.
        List<String> resume = new ArrayList<>(switches);
        resume.add("megacore.worldSpawnSmoke.resume");
        String resumed = serve(world, resume.toArray(String[]::new));
        assertTrue(resumed.contains("B05_SMOKE FAIL cases=3") && !resumed.contains("restart lost elite progression"), resumed);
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
