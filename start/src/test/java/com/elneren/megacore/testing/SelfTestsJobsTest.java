package com.elneren.megacore.testing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The parts' own self-tests, switched on by their properties as `./mega server -D…=true` does, run by the server to their end. */
class SelfTestsJobsTest {
    /** Self-tests that run as the server starts and halt it when done, so they share one start. */
    private static final List<String> SWITCHES = List.of("megabic.companionStationSmoke");
    /** What the server logged (standard error, where the log goes). */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static Launcher launcher;

    @BeforeAll
    static void start() {
        SWITCHES.forEach(property -> System.setProperty(property, "true"));
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                err.write(b);
                log.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        launcher = Launcher.start(Dist.DEDICATED_SERVER);
        launcher.tick(6000);
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    @Test
    void companionStationsSelfTestPassesAndHaltsTheServer() {
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("B09_SMOKE PASS"));
        assertFalse(launcher.server().isRunning());
    }

    /**
     * megacore's arrow self-test shoots a player's arrow at every mob the server registers; its fixture file names the
     * mobs that megacore keeps out of a player's reach (the villagers, allies of every player) and puts the spirit
     * wolf past its appearance. It halts the server as it starts, so it runs in a server of its own.
     */
    @Test
    void aPlayersArrowHurtsEveryMobButTheAllies() throws Exception {
        Path world = Files.createTempDirectory("megacore-arrows");
        Path fixtures = Files.writeString(world.resolve("projectile-access.json"), """
                {"auxiliary": {"minecraft:villager": "civilian ally", "minecraft:wandering_trader": "civilian ally"},
                 "activation": {"megacore:spirit_wolf": "spirit_wolf"}, "removedOnHit": [], "distant": [], "inactive": [],
                 "nativeShooterControl": "minecraft:enderman", "multipartReduction": {}}""");
        assertTrue(CoreWorldSelfTestsJobsTest.serve(world, "megacore.projectileAccessSmoke",
                "megacore.projectileAccessFixtures=" + fixtures).contains("ARROW_ACCESS PASS"));
    }
}
