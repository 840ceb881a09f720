package com.elneren.megacore.testing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** megacore's crafting-table, anvil, enchanting, chest/accessory and surface flint self-tests, switched on as `./mega server -D…=true` does, in one start. */
class CoreCraftingSelfTestsJobsTest {
    /** Each runs as the server starts and halts it when done, so they share one start. */
    private static final List<String> SWITCHES = List.of("megacore.copperRepairSmoke", "megacore.enchantingTableSmoke",
            "megacore.workbenchBookSmoke", "megacore.inventoryConvenienceSmoke", "megacore.surfaceFlintSmoke",
            "megacore.manaSkillsSmoke", "megacore.skillSlotDiagnosis", "megacore.weaponUnificationSmoke");
    /** What the server logged (standard error, where the log goes). */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static boolean halted;
    private static boolean diagnosisOperator;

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
        Launcher launcher = Launcher.start(Dist.DEDICATED_SERVER);
        launcher.tick(6000);
        halted = !launcher.server().isRunning();
        diagnosisOperator = launcher.server().getPlayerList().isOp(
                new GameProfile(UUID.fromString("ba033333-0000-4000-8000-000000000125"), "SkillSlotDiag"));
        launcher.stop(); // the server saves its world
    }

    @Test
    void goldRepairAtAnAnvilSelfTestPasses() {
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("B12_SMOKE PASS"));
        assertTrue(halted);
    }

    @Test
    void knowledgeTableSelfTestPasses() {
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("B13_SMOKE PASS"));
    }

    @Test
    void oneClickWorkbenchSelfTestPasses() {
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("WORKBENCH_BOOK_SMOKE PASS"));
    }

    @Test
    void chestSortAndAccessoryUseSelfTestPasses() {
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("B14_SMOKE PASS"));
    }

    @Test
    void surfaceFlintSelfTestFindsNaturalPebblesAndPasses() {
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("B10_SMOKE PASS phase=fresh"));
    }

    /** The weapon unification self-test runs inside the skill slot diagnosis, itself inside the mana skills self-test. */
    @Test
    void bowsAndGreatswordsKeepTheirSharpeningAndRuneSelfTestPasses() {
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("WEAPON_UNIFY FRESH PASS bows=7 greatswords=7"));
    }

    /** The skill slot diagnosis makes its stand-in player an operator for its probes only. */
    @Test
    void theSkillSlotDiagnosisLeavesNoOperatorBehind() {
        assertFalse(diagnosisOperator);
    }

    /** Their second halves read their switches as the mods load, so each runs in a server of its own on the saved world. */
    @Test
    void theNextStartsKeepTheFlintAndTheWeaponsUpgrades() throws Exception {
        Path gameDir = Path.of(System.getProperty("fml.gameDir"));
        assertTrue(CoreWorldSelfTestsJobsTest.serve(gameDir, "megacore.surfaceFlintSmoke", "megacore.surfaceFlintPhase=reload")
                .contains("B10_SMOKE PASS phase=reload"));
        assertTrue(CoreWorldSelfTestsJobsTest.serve(gameDir, "megacore.manaSkillsSmoke", "megacore.skillSlotDiagnosis",
                "megacore.weaponUnificationSmoke").contains("WEAPON_UNIFY RESUME PASS"));
    }
}
