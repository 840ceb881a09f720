/*
 * Keeps a process-wide count of blocked storm pushes for each of four paths and logs only the
 * first block on each path.
 */
package com.elneren.megabossesrise;

import java.util.concurrent.atomic.AtomicLongArray;

import org.slf4j.LoggerFactory;

/** Counts blocked storm wind pushes per path and logs the first one on each path. */
public final class StormWindPolicy {
    /**
     * Indices 0 to 3 line up with PATHS.
     */
    private static final AtomicLongArray BLOCKED = new AtomicLongArray(4);

    private static final String[] PATHS = {
            "server-player", "server-item", "server-living-player", "client-player"};

    private StormWindPolicy() {
    }

    public static void blocked(int path) {
        // incrementAndGet returns 1 for exactly one caller per path, even when threads race, so
        // the log appears once.
        if (BLOCKED.incrementAndGet(path) == 1) {
            LoggerFactory.getLogger("MegaBossesRise.Storm")
                    .info("[storm-diag] physical force disabled: {}", PATHS[path]);
        }
    }

    /**
     * The labels here differ from the PATHS names used in the log.
     */
    public static String counts() {
        return "server-player=" + BLOCKED.get(0)
                + ",items=" + BLOCKED.get(1)
                + ",legacy-player=" + BLOCKED.get(2)
                + ",client-player=" + BLOCKED.get(3);
    }
}
