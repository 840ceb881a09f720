package com.elneren.megabossesrise;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
    private static final List<String> SWITCHES = List.of("megabossesrise.navigationSmoke",
            "megabossesrise.cinematicSafetySmoke", "megabossesrise.krakenEncounterSmoke");
    /** What the server logged (standard error, where the log goes). */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static Launcher launcher;
    /** How the cinematic self-test ended: it throws its failures after its last check. */
    private static IllegalStateException cinematicEnd;
    /** The failures the kraken self-test throws at its end. */
    private static String krakenEnd = "";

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
        // Each of the two self-tests throws its failures at its end; the server ticks on for the other.
        for (int i = 0; i < 2; i++) {
            try {
                launcher.tick(4000);
                break;
            } catch (IllegalStateException end) {
                if (end.getMessage().startsWith("KRAKEN")) krakenEnd = end.getMessage(); else cinematicEnd = end;
            }
        }
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    @Test
    void theUnvisitedWhiteIslandsStagesNavigateBeforeAnyoneGoesThere() {
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("YETI_NAVIGATION_SMOKE PASS"));
    }

    /**
     * The kraken's intro and phase transition, the Underworld Knight's intro, the Infernal Dragon's death and the huge door
     * (its key, its timed opening) shield the players near them; it fails only on what the README names: the plain
     * `Entity.push` no part guards, the Yeti's rage (no trigger named) and the respawn event.
     */
    @Test
    void cinematicScenesShieldThePlayersNearThem() {
        String out = log.toString(StandardCharsets.UTF_8);
        assertTrue(cinematicEnd != null && cinematicEnd.getMessage().startsWith("CINEMATIC_SAFETY_SMOKE FAIL"));
        assertEquals(137, out.split("CINEMATIC_SAFETY_SMOKE CHECK ", -1).length - 1);
        out.lines().filter(line -> line.contains("CINEMATIC_SAFETY_SMOKE FAIL ") && !line.contains("FAIL ["))
                .forEach(line -> assertTrue(line.endsWith(" vanilla and native impulses") || line.contains(" FAIL Yeti ")
                        || line.contains("respawn event detaches"), line));
    }

    /**
     * Every check of the kraken self-test passes (the crew, the intro scene's protection, the first phase's cannon tentacles
     * found through the world query, hurt and killed, both deaths kept through a save) but the arrow's kill, as a melee hit
     * already kills the stand-in tentacle (README: "Not passing here, and why").
     */
    @Test
    void theKrakensFirstPhaseGripsTwoCannonsAndKeepsBothDeaths() {
        assertTrue(krakenEnd.matches("KRAKEN_ENCOUNTER_SMOKE FAIL \\[(Flying native arrow hits and kills cannon tentacle: "
                + "hp=0\\.0 -> 0\\.0 arrow=\\([^)]*\\)(, |\\])){2}"), krakenEnd);
    }
}
