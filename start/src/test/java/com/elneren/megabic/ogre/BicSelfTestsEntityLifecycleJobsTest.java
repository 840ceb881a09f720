/*
 * Runs megabic's entity lifecycle smoke through CoreWorldSelfTestsJobsTest.serve in a fresh
 * temporary game directory with launcher.join=false, and passes only if the returned output holds
 * the pass line with an empty failure list.
 */
package com.elneren.megabic.ogre;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import com.elneren.megacore.testing.CoreWorldSelfTestsJobsTest;
import org.junit.jupiter.api.Test;

/** megabic's entity lifecycle self-test, as `./mega server -Dmegabic.entityLifecycleSmoke=true -Dlauncher.join=false` runs it. */
class BicSelfTestsEntityLifecycleJobsTest {
    @Test
    void theOgreMerchantsRoadTargetStaysUnloadedUntilVisitedAndEveryBodyKeepsItsLifecycle() throws Exception {
        assertTrue(CoreWorldSelfTestsJobsTest.serve(Files.createTempDirectory("bic-lifecycle"),
                "megabic.entityLifecycleSmoke", "launcher.join=false").contains("ENTITY_LIFECYCLE_SMOKE PASS failures=[]"));
    }
}
