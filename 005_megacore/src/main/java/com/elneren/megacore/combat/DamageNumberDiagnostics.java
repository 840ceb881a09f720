/*
 * Writes info log lines for stages of the damage-number pipeline, with two rate limits. Each
 * 10-second window allows at most 48 lines, and each stage, dimension, entity and reason key logs
 * at most once per 10 seconds. The method is synchronized because the window, the counter and the
 * key map are shared static state.
 */
package com.elneren.megacore.combat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DamageNumberDiagnostics {
    private static final Logger LOGGER = LoggerFactory.getLogger(DamageNumberDiagnostics.class);
    private static final long LOG_WINDOW_NANOS = 10_000_000_000L;
    private static final int MAX_LOGS_PER_WINDOW = 48;
    private static final int MAX_KEYS = 256;
    private static final Map<String, Long> LAST = new LinkedHashMap<>();
    private static long window;
    private static int emitted;

    private DamageNumberDiagnostics() {}

    public static synchronized void sample(String stage, ResourceLocation dimension, int entityId,
            long hitId, float damage, Vec3 point, String reason) {
        long now = System.nanoTime();
        // The window restarts only after a full 10 seconds from its start, and the global counter
        // restarts with it.
        if (now - window >= LOG_WINDOW_NANOS) {
            window = now;
            emitted = 0;
        }
        // Rate-limited: a global cap per window and at most one line per key per window.
        String key = stage + "/" + dimension + "/" + entityId + "/" + reason;
        Long previous = LAST.get(key);
        // Example: a key logged at 0 s is skipped at 4 s and allowed again at 11 s, provided fewer
        // than 48 lines have gone out in the current window.
        if (emitted >= MAX_LOGS_PER_WINDOW || previous != null && now - previous < LOG_WINDOW_NANOS) return;
        // The map keeps insertion order, so the first key is the oldest inserted one. Re-putting
        // an existing key does not move it to the end.
        if (LAST.size() >= MAX_KEYS) LAST.remove(LAST.keySet().iterator().next());
        LAST.put(key, now);
        emitted++;
        LOGGER.info("[DamageNumber] stage={} dimension={} entity={} hit={} damage={} position={} reason={}",
                stage, dimension, entityId, hitId, damage, point, reason);
    }
}
