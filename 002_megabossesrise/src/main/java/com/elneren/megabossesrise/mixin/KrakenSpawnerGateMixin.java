package com.elneren.megabossesrise.mixin;

import com.elneren.megabossesrise.KrakenRuntime;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The owned ship's spawner ticks only when KrakenRuntime allows it, which first prepares the crew.
 * Every other spawner keeps its own behaviour.
 */
@Mixin(targets = "net.unusual.block_factorys_bosses.block.entity.KrakenSpawnerBlockEntity", remap = false)
abstract class KrakenSpawnerGateMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void megabossesrise$ownedShip(Level level, CallbackInfo ci) {
        if (level instanceof ServerLevel server
                && !KrakenRuntime.mayTickSpawner(server, ((BlockEntity) (Object) this).getBlockPos())) ci.cancel();
    }
}
