package com.elneren.megacore.testing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * megacore's coastal ports self-test, which takes the place of the road one in its start and writes its report
 * where the server runs: a fresh world, then the next start on it, each a server of its own in the game directory.
 */
class CoreWorldCoastSelfTestsJobsTest {
    @Test
    void coastalPortsPassAndKeepTheirPlanAcrossARestart() throws Exception {
        Path gameDir = Files.createTempDirectory("core-coast");
        assertTrue(CoreWorldSelfTestsJobsTest.serve(gameDir, "megacore.coastalPlanSmoke")
                .contains("COASTAL_PLAN_SMOKE PASS seed=0 mode=fresh"));
        assertTrue(CoreWorldSelfTestsJobsTest.serve(gameDir, "megacore.coastalPlanSmoke", "megacore.roadChunkResumeSmoke")
                .contains("COASTAL_PLAN_SMOKE PASS seed=0 mode=resume"));
    }
}
