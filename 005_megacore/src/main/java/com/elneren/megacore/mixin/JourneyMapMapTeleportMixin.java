/*
 * Takes over the map-click teleport in JourneyMap's fullscreen popup menu and sends a
 * JourneyMapTeleportRequestPayload to the server instead. The hook targets the doTeleport lambda
 * by the exact name lambda$doTeleport$11.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.JourneyMapDungeonLayer;
import com.elneren.megacore.network.JourneyMapTeleportRequestPayload;
import com.elneren.megacore.travel.JourneyMapArrivalResolver;

import journeymap.api.v2.client.fullscreen.IFullscreen;
import journeymap.client.JourneymapClient;
import journeymap.client.event.handlers.PopupMenuEventHandler;
import journeymap.client.model.map.MapType;
import journeymap.client.ui.fullscreen.Fullscreen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PopupMenuEventHandler.class, remap = false)
public abstract class JourneyMapMapTeleportMixin {
    @Inject(
            method = "lambda$doTeleport$11",
            at = @At("HEAD"),
            cancellable = true,
            remap = false)
    private void megacore$sendMapIntent(
            IFullscreen fullscreen, BlockPos map, CallbackInfo callback) {
        // Without singleplayer or a JourneyMap server connection, the method returns without
        // cancelling, so JourneyMap's own teleport stays in place.
        if (!Minecraft.getInstance().hasSingleplayerServer()
                && !JourneymapClient.getInstance().getStateHandler()
                .isJourneyMapServerConnection()) return;

        MapType mapType = ((Fullscreen) (Object) fullscreen).getMapType();
        boolean intendedDungeon =
                JourneyMapDungeonLayer.activeIn(mapType.dimension);
        // When the dungeon layer is active in the map's dimension, the clicked position goes
        // through JourneyMapDungeonLayer.teleportPosition; otherwise the clicked block is sent as
        // is.
        BlockPos selected = intendedDungeon
                ? JourneyMapDungeonLayer.teleportPosition(map)
                : map;
        // The mode is NEAR_HEIGHT for a dungeon or an underground map and SURFACE otherwise.
        // Example: an underground map with no active dungeon gives NEAR_HEIGHT, and a surface map
        // with no active dungeon gives SURFACE.
        PacketDistributor.sendToServer(new JourneyMapTeleportRequestPayload(
                selected,
                mapType.dimension.location(),
                intendedDungeon || mapType.isUnderground()
                        ? JourneyMapArrivalResolver.Mode.NEAR_HEIGHT
                        : JourneyMapArrivalResolver.Mode.SURFACE));
        // Once the request is sent, cancelling stops JourneyMap's own teleport from running as
        // well.
        callback.cancel();
    }
}
