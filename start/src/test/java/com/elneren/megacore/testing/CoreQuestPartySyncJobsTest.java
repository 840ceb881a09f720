package com.elneren.megacore.testing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** megacore's party quest sync self-test, run on a fresh world to its end, then its resume half on the world it saved. */
class CoreQuestPartySyncJobsTest {
    /** The self-test halts the server when its scenario is done, so it has a start of its own. */
    private static final List<String> SWITCHES = List.of("megacore.partyQuestSyncSmoke");
    /** What the server logged (standard error, where the log goes). */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static boolean halted;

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
        Launcher launcher = Launcher.start(Dist.DEDICATED_SERVER);
        launcher.tick(6000);
        halted = !launcher.server().isRunning();
        launcher.stop(); // the server saves its world
    }

    @Test
    void partyQuestProgressIsSharedAndTheServerHalts() {
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("B01_SMOKE PASS phase=fresh"));
        assertTrue(halted);
    }

    /** The resume half reads its phase as the mods load, so it runs in a server of its own on the same game directory. */
    @Test
    void theNextStartFindsThePartyProgressSaved() throws Exception {
        assertTrue(CoreWorldSelfTestsJobsTest.serve(Path.of(System.getProperty("fml.gameDir")),
                "megacore.partyQuestSyncSmoke", "megacore.partyQuestSyncSmokePhase=resume").contains("B01_SMOKE PASS phase=resume"));
    }
}
