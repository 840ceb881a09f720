package com.elneren.megabic.npc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** megabic's smith-kit self-test on a server no one joins, in a start of its own: it and the field-medicine one both
 * set up players at the one shelter and its shared quests. */
class BicSelfTestsSmithKitJobsTest {
    /** What the server logged (standard error, where the log goes). */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static Launcher launcher;

    @BeforeAll
    static void start() throws IOException {
        System.setProperty("megabic.smithKitSmoke", "true");
        System.setProperty("launcher.join", "false");
        System.setProperty("fml.gameDir", Files.createTempDirectory("bic-smith-kit").toString());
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
    void smithKitSelfTestPassesAndHaltsTheServer() {
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("SMITH_KIT_SMOKE PASS"));
        assertFalse(launcher.server().isRunning());
    }
}
