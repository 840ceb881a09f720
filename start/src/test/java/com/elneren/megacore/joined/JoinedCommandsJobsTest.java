package com.elneren.megacore.joined;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The /megacombat and /megacore road commands that MegaCore now registers, as the launcher starts them. */
class JoinedCommandsJobsTest {
    private static Launcher launcher;

    @BeforeAll
    static void start() {
        launcher = Launcher.start(Dist.DEDICATED_SERVER);
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    @Test
    void megacombatStatusReportsTheOwnedCombatState() {
        String told = launcher.run("megacombat status");
        // Not in battle mode; the innate skill comes from the empty-handed loadout.
        assertTrue(told.startsWith("command.megacore.combat.status false"), told);
        // An unknown skill is refused without a message.
        assertEquals("", launcher.run("megacombat learn no_such_skill"));
    }

    @Test
    void roadTraceStartsAndStopsAndSnapshotNeedsAKnownLocation() {
        assertTrue(launcher.run("megacore road trace start here 16").startsWith("command.megacore.road.started"));
        assertEquals("command.megacore.road.stopped", launcher.run("megacore road trace stop"));
        assertEquals("command.megacore.road.missing minecraft:nowhere", launcher.run("megacore road snapshot nowhere"));
    }
}
