/*
 * Static helpers for the sound diagnostics: they recognise the tracked bird sound ids and asset
 * paths, rate-limit log output per key, and write tagged info lines. The rate-limit map is shared
 * state guarded by synchronizing on the class.
 */
package com.elneren.megacore.audio;

import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/** Small, synchronized diagnostics helpers for the music/bird sound path. */
public final class AudioDiagnostics {
    /**
     * Window start in System.nanoTime units and the number of calls allowed in that window.
     */
    private record Budget(long start, int count) {}
    /**
     * The third argument makes the map access-ordered, so the first key in iteration is the least
     * recently used one, which is the entry evicted once more than 128 keys exist.
     */
    private static final Map<String, Budget> BUDGETS = new LinkedHashMap<>(32, .75f, true);

    private AudioDiagnostics() {}

    public static boolean birdEvent(String id) {
        return switch (id) {
            case "iceandfire:stymphalian_bird_idle",
                 "iceandfire:stymphalian_bird_attack",
                 "iceandfire:stymphalian_bird_hurt",
                 "iceandfire:stymphalian_bird_die" -> true;
            default -> false;
        };
    }

    public static boolean asset(String path) {
        return path.equals("megacore:sounds/music/juggernaut.ogg")
            || path.startsWith("iceandfire:sounds/mobs/stymphalian_bird/") && path.endsWith(".ogg");
    }

    /** Allows at most perMinute calls per key within each one-minute window. */
    public static synchronized boolean allow(String key, int perMinute) {
        long now = System.nanoTime();
        Budget value = BUDGETS.get(key);
        // With perMinute 6, six calls pass and a seventh within 60 seconds of the window start is
        // refused. The first call after that resets the count and opens a new window at now.
        // Refused calls do not extend the window.
        int count = value == null || now - value.start >= 60_000_000_000L ? 0 : value.count;
        if (count >= perMinute) return false;
        BUDGETS.put(key, new Budget(count == 0 ? now : value.start, count + 1));
        if (BUDGETS.size() > 128) BUDGETS.remove(BUDGETS.keySet().iterator().next());
        return true;
    }

    public static void log(String stage, String message) {
        LogUtils.getLogger().info("[AudioProbe] {} {}", stage, message);
    }
}
