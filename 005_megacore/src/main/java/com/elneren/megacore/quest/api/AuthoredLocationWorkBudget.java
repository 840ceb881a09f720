package com.elneren.megacore.quest.api;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

/**
 * Server-thread-bound facade for the authored-location admission policy.
 * At most one owner is admitted per server tick; the policy rotates between
 * waiting owners.
 */
public final class AuthoredLocationWorkBudget {
    private static final Map<MinecraftServer, AuthoredLocationWorkPolicy.State> STATES =
            new WeakHashMap<>();

    private AuthoredLocationWorkBudget() {
    }

    /**
     * Each server has one policy state, keyed by the server tick count. Owners that stop calling
     * drop out of the rotation after one tick.
     */
    public static boolean tryClaim(MinecraftServer server, String owner) {
        if (!server.isSameThread()) throw new IllegalStateException(
                "Authored work budget may only be claimed on the server thread");
        synchronized (STATES) {
            return STATES.computeIfAbsent(server, ignored -> new AuthoredLocationWorkPolicy.State())
                    .tryClaim(server.getTickCount(), owner);
        }
    }

    /**
     * Drops the state, so the next claim starts a fresh rotation.
     */
    public static void reset(MinecraftServer server) {
        synchronized (STATES) {
            AuthoredLocationWorkPolicy.State state = STATES.remove(server);
            if (state != null) state.reset();
        }
    }
}
