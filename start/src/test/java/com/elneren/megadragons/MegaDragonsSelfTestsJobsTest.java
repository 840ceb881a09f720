package com.elneren.megadragons;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.startup.Launcher;
import org.junit.jupiter.api.Test;

/**
 * megadragons' self-tests, each switched on as `./mega server -Dlauncher.join=false -D…` does, in a server process of
 * its own started in its game directory (they write their records there) with no input, run to their end.
 */
class MegaDragonsSelfTestsJobsTest {
    @Test
    void everyProfileFliesBreathesGrabsTacklesAndFightsNatively() throws Exception {
        // The self-test's stone floor at y 240 covers the shelter's approach, so the shelter's bootstrap, which runs
        // after it as the server starts, then finds that anchor moved and stops the start (the parts' own order).
        assertTrue(serve(Files.createTempDirectory("megadragons-flight"), "megadragons.movementBreathSmoke=true")
                .contains("B16_SMOKE PASS checks=726 failures=[]"));
    }

    @Test
    void theSixRoadEncountersLieOnARoadAndKeepTheirPlaceOnTheNextStart() throws Exception {
        Path gameDir = Files.createTempDirectory("megadragons-road");
        assertTrue(serve(gameDir, "megadragons.roadEncounterSmoke=Fresh").contains("DRAGON_ROAD_SMOKE PASS phase=Fresh"));
        assertTrue(serve(gameDir, "megadragons.roadEncounterSmoke=Resume").contains("DRAGON_ROAD_SMOKE PASS phase=Resume"));
    }

    /** Starts the server in its own process in the game directory with the switches set, to the end of input; what it printed. */
    private static String serve(Path gameDir, String... switches) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(argument -> argument.startsWith("-javaagent:")).toList());
        for (String property : switches) command.add("-D" + property);
        command.addAll(List.of("-Dlauncher.join=false", "-Dfml.gameDir=" + gameDir, "-cp", System.getProperty("java.class.path"),
                Launcher.class.getName()));
        Process server = new ProcessBuilder(command).directory(gameDir.toFile()).redirectErrorStream(true).start();
        server.getOutputStream().close(); // the end of input: the server ticks on until it halts
        String output = new String(server.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        server.waitFor();
        return output;
    }
}
