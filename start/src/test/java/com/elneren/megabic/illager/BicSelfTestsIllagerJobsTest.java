/*
 * Boots a dedicated server with the illager worldgen self-test switched on, calls tick(6000), and
 * captures everything written to standard error. The test then needs the self-test's pass line in
 * that capture and a stopped server, and inspects the overworld's illager fort: a sealed reward
 * chest at its reward anchor and exactly one boss-tagged mob near its boss anchor.
 */
package com.elneren.megabic.illager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneren.megacore.quest.QuestRewardBlocks;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** megabic's illager landmark self-test, as `./mega server -Dmegabic.illagerWorldgenSmoke=true -Dlauncher.join=false` runs it. */
class BicSelfTestsIllagerJobsTest {
    /** What the server logged (standard error, where the log goes). */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static Launcher launcher;

    @BeforeAll
    static void start() throws IOException {
        System.setProperty("megabic.illagerWorldgenSmoke", "true");
        System.setProperty("launcher.join", "false");
        // A new temporary game directory gives each run an empty world to generate.
        System.setProperty("fml.gameDir", Files.createTempDirectory("bic-illager").toString());
        PrintStream err = System.err;
        // Each byte goes to the original stream and to log, so output still appears while the test
        // can search it.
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
    void everyLandmarkIsGeneratedWithItsBuildingBlocksAndTheSelfTestPasses() {
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("ILLAGER_WORLDGEN_SMOKE PASS"));
        assertFalse(launcher.server().isRunning());
        // The generated illager fort holds its sealed main chest and its tagged side boss.
        ServerLevel level = launcher.server().overworld();
        SideBossCatalog.Boss boss = SideBossCatalog.forSite("illager_fort");
        // orElseThrow fails the test if no fort anchors are found.
        SideBossGeometry.Anchors anchors = SideBossGeometry.anchors(level, boss).orElseThrow();
        assertTrue(level.getBlockState(anchors.reward()).is(QuestRewardBlocks.SEALED_REWARD_CHEST.get()));
        // The box spans 8 blocks on each side of the boss block, and only the exact count 1
        // passes, so a missing or duplicate boss fails.
        assertEquals(1, level.getEntitiesOfClass(Mob.class, new AABB(anchors.boss()).inflate(8.0),
                mob -> mob.getTags().contains(boss.tag())).size());
    }
}
