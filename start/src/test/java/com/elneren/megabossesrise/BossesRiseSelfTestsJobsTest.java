package com.elneren.megabossesrise;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** megabossesrise's own self-tests, switched on as `./mega server -D…=true -Dlauncher.join=false` does. */
class BossesRiseSelfTestsJobsTest {
    private static final List<String> SWITCHES = List.of("megabossesrise.navigationSmoke");
    /** What the server logged (standard error, where the log goes). */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static Launcher launcher;

    @BeforeAll
    static void start() {
        SWITCHES.forEach(property -> System.setProperty(property, "true"));
        System.setProperty("launcher.join", "false");
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                err.write(b);
                log.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        launcher = Launcher.start(Dist.DEDICATED_SERVER);
        launcher.tick(40);
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    @Test
    void theUnvisitedWhiteIslandsStagesNavigateBeforeAnyoneGoesThere() {
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("YETI_NAVIGATION_SMOKE PASS"));
    }
}
