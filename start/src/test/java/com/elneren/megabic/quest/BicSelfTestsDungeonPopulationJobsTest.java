package com.elneren.megabic.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
 * megabic's dungeon-population self-test on a server no one joins: the fresh half, then its resume half in the next
 * start on the world the first one saved.
 */
class BicSelfTestsDungeonPopulationJobsTest {
    /** What the server logged (standard error, where the log goes). */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static Path gameDir;

    @BeforeAll
    static void start() throws Exception {
        gameDir = Files.createTempDirectory("bic-dungeon-population");
        System.setProperty("fml.gameDir", gameDir.toString());
        System.setProperty("megabic.dungeonPopulationSmoke", "true");
        System.setProperty("launcher.join", "false");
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
        launcher.stop(); // the server saves its world
    }

    @Test
    void freshRostersPass() {
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("DUNGEON_POPULATION_SMOKE PASS phase=Fresh"));
    }

    /**
     * The resume switch is read as the mods load, so the resume half runs in a server of its own on the same game
     * directory, as a second `./mega server … </dev/null` there would.
     */
    @Test
    void theNextStartKeepsTheRosters() throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(argument -> argument.startsWith("-javaagent:")).toList());
        command.addAll(List.of("-Dmegabic.dungeonPopulationSmoke=true", "-Dmegabic.dungeonPopulationSmokeResume=true",
                "-Dlauncher.join=false", "-Dfml.gameDir=" + gameDir, "-cp", System.getProperty("java.class.path"),
                Launcher.class.getName()));
        Process server = new ProcessBuilder(command).directory(gameDir.toFile()).redirectErrorStream(true).start();
        server.getOutputStream().close(); // the end of input: the server ticks on until it halts
        String output = new String(server.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, server.waitFor(), output);
        assertTrue(output.contains("DUNGEON_POPULATION_SMOKE PASS phase=Resume"));
    }
}
