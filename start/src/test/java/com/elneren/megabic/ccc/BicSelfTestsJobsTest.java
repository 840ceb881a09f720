package com.elneren.megabic.ccc;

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

/** megabic's own self-tests, switched on as `./mega server -D…=true -Dlauncher.join=false` does, on a server no one joins. */
class BicSelfTestsJobsTest {
    /** Self-tests that set up their own players at the shelter, so no player joins the start they share. */
    private static final List<String> SWITCHES = List.of("megabic.fieldMedicineSmoke");
    /** What the server logged (standard error, where the log goes). */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static Launcher launcher;

    @BeforeAll
    static void start() throws IOException {
        SWITCHES.forEach(property -> System.setProperty(property, "true"));
        System.setProperty("launcher.join", "false");
        System.setProperty("fml.gameDir", Files.createTempDirectory("bic-self-tests").toString());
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
    void fieldMedicineSelfTestPassesAndHaltsTheServer() {
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("B11_SMOKE PASS"));
        assertFalse(launcher.server().isRunning());
    }
}
