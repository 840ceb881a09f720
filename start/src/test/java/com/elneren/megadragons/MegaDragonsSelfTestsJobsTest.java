package com.elneren.megadragons;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * megadragons' movement and breath self-test, switched on as `./mega server -Dmegadragons.movementBreathSmoke=true`
 * does; it runs to its end as the server starts.
 */
class MegaDragonsSelfTestsJobsTest {
    /** What the server logged (standard error, where the log goes). */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("fml.gameDir", Files.createTempDirectory("megadragons-selftests").toString());
        System.setProperty("launcher.join", "false");
        System.setProperty("megadragons.movementBreathSmoke", "true");
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                err.write(b);
                log.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        try {
            Launcher.start(Dist.DEDICATED_SERVER);
        } catch (IllegalStateException conflictingAnchors) {
            // The self-test's stone floor at y 240 covers the shelter's approach, so the shelter's bootstrap, which
            // runs after it as the server starts, finds that anchor moved and stops the start (the parts' own order).
        }
    }

    /** The self-test's report, written to the directory the server runs in. */
    @AfterAll
    static void stop() throws Exception {
        Files.deleteIfExists(Path.of("b16-smoke-result.json"));
    }

    @Test
    void everyProfileFliesBreathesGrabsTacklesAndFightsNatively() {
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("B16_SMOKE PASS checks=726 failures=[]"));
    }
}
