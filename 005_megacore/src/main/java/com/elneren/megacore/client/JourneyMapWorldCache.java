/*
 * Records, for each server as it starts, the journeymap folder under its world root so that
 * directory(server) can return it later. register must run before the server starts, or lookups
 * throw. The map holds servers weakly, so a discarded server does not stay reachable through it.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.MegaCore;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import journeymap.common.nbt.WorldIdData;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

/** Remembers the local JourneyMap directory inside each starting server's world folder. */
public final class JourneyMapWorldCache {
    private static final Map<MinecraftServer, File> DIRECTORIES = Collections.synchronizedMap(new WeakHashMap<>());

    private JourneyMapWorldCache() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(JourneyMapWorldCache::onServerStarting);
    }

    private static void onServerStarting(ServerStartingEvent event) {
        // The world id is only logged, but a value not in UUID form makes UUID.fromString throw
        // before the directory is stored.
        UUID worldId = UUID.fromString(WorldIdData.getWorldId());
        File directory = event.getServer().getWorldPath(LevelResource.ROOT)
                .resolve("journeymap")
                .normalize()
                .toFile();
        DIRECTORIES.put(event.getServer(), directory);
        MegaCore.LOGGER.info("JourneyMap local map ready: {} at {}", worldId, directory);
    }

    public static File directory(MinecraftServer server) {
        File directory = DIRECTORIES.get(server);
        if (directory == null) {
            throw new IllegalStateException("JourneyMap local save directory was not prepared before mapping");
        }
        return directory;
    }
}
