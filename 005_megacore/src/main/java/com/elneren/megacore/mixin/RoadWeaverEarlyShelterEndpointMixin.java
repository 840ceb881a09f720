/*
 * Hooks the head of MinecraftServer.prepareLevels, fetches the overworld and passes it to
 * RoadWeaverRoadConnector.registerEarlyShelterEndpoint. The endpoint is therefore registered
 * before the rest of level preparation runs. The hook neither cancels nor alters preparation.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.world.road.RoadWeaverRoadConnector;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.ChunkProgressListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Registers the overworld's early shelter endpoint at the start of level preparation,
 * before RoadWeaver plans its roads.
 */
@Mixin(value = MinecraftServer.class, priority = 1100)
public abstract class RoadWeaverEarlyShelterEndpointMixin {
    @Inject(method = "prepareLevels", at = @At("HEAD"))
    private void megacore$publishShelterBeforeRoadPlanning(
            final ChunkProgressListener listener, final CallbackInfo callback) {
        // The double cast lets mixin code refer to its own instance as the target MinecraftServer.
        final MinecraftServer server = (MinecraftServer) (Object) this;
        final ServerLevel level = server.overworld();
        // Registration is skipped when no overworld level is available.
        if (level != null) {
            RoadWeaverRoadConnector.registerEarlyShelterEndpoint(level);
        }
    }
}
