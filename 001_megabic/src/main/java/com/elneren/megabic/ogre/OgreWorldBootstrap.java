/*
 * Public entry points for the ogre king's fort. Requesting, ticking, resetting, stopping and
 * failure checks are passed straight to OgreKingsFortPlacement.
 */
package com.elneren.megabic.ogre;

import com.elneren.megacore.location.AuthoredLocationAuthority;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

public final class OgreWorldBootstrap {
    private OgreWorldBootstrap() {}

    public static boolean requestFort(MinecraftServer server) {
        return OgreKingsFortPlacement.request(server);
    }

    public static void tick(MinecraftServer server) {
        OgreKingsFortPlacement.tick(server);
    }

    public static void reset() {
        OgreKingsFortPlacement.reset();
    }

    public static void stop(MinecraftServer server) {
        OgreKingsFortPlacement.stop(server);
    }

    public static boolean fortFailed() {
        return OgreKingsFortPlacement.failed();
    }

    /**
     * Readiness comes from the authored location registry, not the placement class: it is true
     * once a current location exists for the fort id.
     */
    public static boolean fortReady(MinecraftServer server) {
        return AuthoredLocationAuthority.current(server, OgreRoadIntroIds.FORT_LOCATION).isPresent();
    }

    public static ResourceLocation fortLocationId() {
        return OgreRoadIntroIds.FORT_LOCATION;
    }
}
