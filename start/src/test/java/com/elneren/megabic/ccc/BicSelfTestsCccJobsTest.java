package com.elneren.megabic.ccc;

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

/** megabic's roadside encounter self-test, as `./mega server -Dmegabic.cccWorldgenSmoke=true -Dlauncher.join=false` runs it. */
class BicSelfTestsCccJobsTest {
    /** What the server logged (standard error, where the log goes). */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static Launcher launcher;

    @BeforeAll
    static void start() throws IOException {
        System.setProperty("megabic.cccWorldgenSmoke", "true");
        System.setProperty("launcher.join", "false");
        System.setProperty("fml.gameDir", Files.createTempDirectory("bic-ccc").toString());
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
    void everyRoadsideSiteIsBuiltBesideItsPavedRoadAndTheSelfTestPasses() {
        // Four sites of each kind: the native piece, a paved road, a clear shoulder, the building and its resident.
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("CCC_WORLDGEN_SMOKE PASS sites=16 traders=4"));
        assertFalse(launcher.server().isRunning());
    }
}
