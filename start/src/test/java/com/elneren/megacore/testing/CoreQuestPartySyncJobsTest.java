package com.elneren.megacore.testing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** megacore's party quest sync self-test (its fresh half), run on a fresh world to its end. */
class CoreQuestPartySyncJobsTest {
    /** The self-test halts the server when its scenario is done, so it has a start of its own. */
    private static final List<String> SWITCHES = List.of("megacore.partyQuestSyncSmoke");
    /** What the server logged (standard error, where the log goes). */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static Launcher launcher;

    @BeforeAll
    static void start() throws IOException {
        SWITCHES.forEach(property -> System.setProperty(property, "true"));
        System.setProperty("fml.gameDir", Files.createTempDirectory("megacore-party").toString());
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
    void partyQuestProgressIsSharedAndTheServerHalts() {
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("B01_SMOKE PASS phase=fresh"));
        assertFalse(launcher.server().isRunning());
    }
}
