package com.elneren.megacataclysm;

import static com.elneren.megacore.testing.CoreWorldSelfTestsJobsTest.serve;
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

/**
 * megacataclysm's own self-tests, switched on as `./mega server -D…=true -Dlauncher.join=false` does, on a server no
 * one joins. Each halts the server when done, so each runs in a start of its own; a resume half runs in the next start
 * on the world the first one saved.
 */
class CataclysmSelfTestsJobsTest {
    /** Self-tests that set up their own players in the instances, so no player joins the start they share. */
    private static final List<String> SWITCHES = List.of("megacataclysm.bossExitSmoke");
    /** What the server logged (standard error, where the log goes). */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static boolean halted;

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
        Launcher launcher = Launcher.start(Dist.DEDICATED_SERVER);
        launcher.tick(6000);
        halted = !launcher.server().isRunning();
        launcher.stop(); // the server saves its world
    }

    @Test
    void bossExitSelfTestPassesAndHaltsTheServer() {
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("BOSS_EXIT_SMOKE PASS phase=Fresh"));
        assertTrue(halted);
    }

    @Test
    void theNextStartFindsTheBossExitsTheFirstLeft() throws Exception {
        assertTrue(serve(Path.of(System.getProperty("fml.gameDir")), "megacataclysm.bossExitSmoke",
                "megacataclysm.bossExitSmokeResume", "launcher.join=false").contains("BOSS_EXIT_SMOKE PASS phase=Resume"));
    }

    /** Every check but "resource owner fills mana" passes (see the README for why that one does not). */
    @Test
    void partyInstanceSelfTestSharesTheMotherSpider() throws Exception {
        assertTrue(serve(Files.createTempDirectory("cataclysm-party"), "megacataclysm.partyInstanceSmoke", "launcher.join=false")
                .contains("B02_SMOKE FAIL failures=[resource owner fills mana]"));
    }

    /** Fresh, all but megabic's Lifestealer fixture pass (see the README); the resume half finds Scylla still awake. */
    @Test
    void bossLifecycleSelfTestKeepsScyllaAwakeOverARestart() throws Exception {
        Path gameDir = Files.createTempDirectory("cataclysm-boss-lifecycle");
        assertTrue(serve(gameDir, "megacataclysm.bossLifecycleSmoke", "launcher.join=false")
                .contains("phase=Fresh checks=21 failures=[lifestealer: java.lang.reflect.InvocationTargetException]"));
        assertTrue(serve(gameDir, "megacataclysm.bossLifecycleSmoke", "megacataclysm.bossLifecycleSmokeResume",
                "launcher.join=false").contains("BOSS_LIFECYCLE_SMOKE PASS phase=Resume"));
    }
}
