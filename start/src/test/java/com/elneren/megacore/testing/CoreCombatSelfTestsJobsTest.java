package com.elneren.megacore.testing;

import static org.junit.jupiter.api.Assertions.assertFalse;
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

/**
 * megacore's bow, mana-skill and allied-combat self-tests, switched on as `./mega server -D…=true` does, in one start.
 * The bow self-test passes; the other two do not (README: "Not passing here, and why"), and these are the checks of theirs that do.
 */
class CoreCombatSelfTestsJobsTest {
    private static final List<String> SWITCHES = List.of("megacore.bowCombatSmoke", "megacore.manaSkillsSmoke",
            "megacore.alliedCombatSmoke");
    /** What the server logged (standard error, where the log goes). */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static Launcher launcher;

    @BeforeAll
    static void start() {
        SWITCHES.forEach(property -> System.setProperty(property, "true"));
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
    void anArrowSavedAndLoadedKeepsItsOwnerAndItsSharpenedBow() {
        String out = log.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("BOW_SMOKE DAMAGE bow=megacore:composite_longbow ammo=minecraft:arrow level=20 actual=12.0"));
        assertFalse(out.contains("lost owner UUID on save"));
    }

    /** Every ammo from the inventory and from the quiver, with and without Infinity: megacore's spares any, vanilla's plain arrows. */
    @Test
    void bowCombatSelfTestPassesWithEveryAmmoAndBothInfinities() {
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("BOW_SMOKE PASS failures=0 damageCases=12 ammoCases=48 tagOnlyCases=24 emptyCases=2"));
    }

    @Test
    void strengthRaisesTheWeaponBonusAndAMagicArrowFacesItsFlight() {
        String out = log.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("B03_SMOKE FAIL failures="));
        assertFalse(out.contains("Live Strength potion raises the weapon bonus"));
        assertFalse(out.contains("Magic arrow starts aligned to actual motion"));
    }

    /**
     * Allies neither poison each other (also from a saved lingering cloud) nor target another owner's ally (megacore's
     * @ModifyReturnValue on the target-change hook); only the respawn refill, which megacore does on a clone, fails.
     */
    @Test
    void alliesNeitherPoisonNorTargetEachOther() {
        assertTrue(log.toString(StandardCharsets.UTF_8).contains(
                "ALLIED_SMOKE FAIL checks=57 failures=[respawn uses existing mana owner, party sees respawn refill]"));
    }
}
