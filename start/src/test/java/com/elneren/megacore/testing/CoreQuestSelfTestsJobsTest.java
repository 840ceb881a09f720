package com.elneren.megacore.testing;

import static org.junit.jupiter.api.Assertions.assertFalse;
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
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** megacore's required-location self-test with its rule checks (and megadragons' breath check it switches on), run on a fresh world to its end, then on the saved one. */
class CoreQuestSelfTestsJobsTest {
    /** The switches of one start: the location self-test halts the server when every location passed. */
    private static final List<String> SWITCHES = List.of("megacore.requiredLocationSmoke", "megacore.requiredRulesSmoke");
    /** What the server logged (standard error, where the log goes). */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static Launcher launcher;

    @BeforeAll
    static void start() throws IOException {
        SWITCHES.forEach(property -> System.setProperty(property, "true"));
        System.setProperty("fml.gameDir", Files.createTempDirectory("megacore-required").toString());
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
    void requiredLocationsAreBuiltWithTheirRulesAndTheServerHalts() throws Exception {
        String text = log.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("BREATH_NATIVE_SMOKE PASS"));
        assertTrue(text.contains("REQUIRED_LOCATION_SMOKE PASS locations=9"));
        assertFalse(launcher.server().isRunning());
        launcher.stop(); // saves the world: the reload half runs on it in a server of its own
        assertTrue(CoreWorldSelfTestsJobsTest.serve(Path.of(System.getProperty("fml.gameDir")), "megacore.requiredLocationSmoke",
                "megacore.requiredRulesSmoke", "megacore.requiredRulesReload").contains("REQUIRED_LOCATION_SMOKE PASS locations=9"));
    }

    /**
     * The quest world self-test jumps to Act II's eighth stage, past the elite milestone, which opens natural elites to
     * the world; the next start on that world finds them open, and going back (act 1, restore, reset) closes them. Each
     * half reads its switch as the mods load, so each runs in a server of its own on the same game directory.
     */
    @Test
    void theJumpIntoActTwoOpensNaturalElitesAndTheNextStartKeepsThem() throws Exception {
        Path world = Files.createTempDirectory("megacore-quest-world");
        assertTrue(CoreWorldSelfTestsJobsTest.serve(world, "megacore.questWorldProgressSmoke")
                .contains("QUEST_WORLD_PROGRESS PASS phase=Fresh"));
        assertTrue(CoreWorldSelfTestsJobsTest.serve(world, "megacore.questWorldProgressSmoke")
                .contains("QUEST_WORLD_PROGRESS PASS phase=Resume"));
    }
}
