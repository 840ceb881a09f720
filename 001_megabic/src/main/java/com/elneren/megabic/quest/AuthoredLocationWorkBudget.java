/*
 * Forwards budget claims and resets to the shared core budget, always under one fixed owner key,
 * so every caller in this module claims as the same owner.
 */
package com.elneren.megabic.quest;

import net.minecraft.server.MinecraftServer;

final class AuthoredLocationWorkBudget {
    private static final String OWNER = "megabic:authored_locations";

    private AuthoredLocationWorkBudget() {}

    static boolean tryClaim(MinecraftServer server) {
        return com.elneren.megacore.quest.api.AuthoredLocationWorkBudget.tryClaim(server, OWNER);
    }

    static void reset(MinecraftServer server) {
        com.elneren.megacore.quest.api.AuthoredLocationWorkBudget.reset(server);
    }
}
