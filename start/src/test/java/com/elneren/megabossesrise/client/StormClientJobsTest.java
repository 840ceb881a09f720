/*
 * Starts the client side of the launcher once for the class and reads what the mod writes to
 * standard error around single ticks. loggedDuringTick swaps System.err for a buffer for one tick
 * and restores it in a finally block, so a throwing tick cannot leave the stream redirected. The
 * test expects a quiet tick, then runs the storm debug command and expects a state report on the
 * next tick.
 */
package com.elneren.megabossesrise.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MegaBossesRise's client jobs as the launcher starts it on the client flag. */
class StormClientJobsTest {
    private static Launcher launcher;

    @BeforeAll
    static void start() {
        launcher = Launcher.start(Dist.CLIENT);
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    /** What the client logged while the launcher ticked once. */
    private static String loggedDuringTick() {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            launcher.tick(1);
        } finally {
            System.setErr(err);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void stormDebugCommandForcesTheNextTicksStateReport() {
        loggedDuringTick(); // the first report of the session
        // A second tick with no command in between must produce no state report.
        assertFalse(loggedDuringTick().contains("[storm-diag] state"));
        launcher.run("islandstormdebug all");
        assertTrue(loggedDuringTick().contains("[storm-diag] state dimension=minecraft:overworld"));
    }
}
