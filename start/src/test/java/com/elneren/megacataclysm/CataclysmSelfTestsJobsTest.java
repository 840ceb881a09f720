package com.elneren.megacataclysm;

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

/** megacataclysm's own self-tests, switched on as `./mega server -D…=true -Dlauncher.join=false` does, on a server no one joins. */
class CataclysmSelfTestsJobsTest {
    /** Self-tests that set up their own players in the instances, so no player joins the start they share. */
    private static final List<String> SWITCHES = List.of("megacataclysm.bossExitSmoke");
    /** What the server logged (standard error, where the log goes). */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static Launcher launcher;

    @BeforeAll
    static void start() throws IOException {
        SWITCHES.forEach(property -> System.setProperty(property, "true"));
        System.setProperty("launcher.join", "false");
        System.setProperty("fml.gameDir", Files.createTempDirectory("cataclysm-self-tests").toString());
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
    void bossExitSelfTestPassesAndHaltsTheServer() {
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("BOSS_EXIT_SMOKE PASS phase=Fresh"));
        assertFalse(launcher.server().isRunning());
    }
}
