/*
 * Gates the vendor's client cinematic camera on one validity check. A start request is refused
 * unless the local player and the target qualify, and each isCameraActive query stops the camera
 * once its shared trackedTarget no longer qualifies. The check requires a living, present local
 * player and an active MegaCore cinematic status for the player's dimension. It also requires a
 * target that is a live entity or block entity in the same level and within 128 blocks.
 */
package com.elneren.megabossesrise.mixin;

import com.elneren.megacore.client.ClientCinematicStatus;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.unusual.block_factorys_bosses.client.CinematicEntity;
import net.unusual.block_factorys_bosses.client.camera.BossesRiseClientCinematicCamera;
import net.unusual.block_factorys_bosses.client.camera.CinematicCameraTypes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Enforce MegaCore's authored bound around the vendor's global shared camera. */
@Mixin(value = BossesRiseClientCinematicCamera.class, remap = false)
abstract class CinematicCameraLifecycleMixin {
    @Shadow
    private static CinematicEntity trackedTarget;

    @Unique
    private static boolean megabossesrise$valid(CinematicEntity target) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || !player.isAlive() || player.isRemoved()) {
            return false;
        }
        ResourceLocation level = player.level().dimension().location();
        if (!ClientCinematicStatus.active(level)) {
            return false;
        }
        // Squared distances avoid a square root: 128 * 128 = 16384, so a target 100 blocks away
        // (10000) passes and one 130 blocks away (16900) fails.
        double radiusSquared = 128D * 128D;
        if (target instanceof Entity entity) {
            return !entity.isRemoved() && entity.level() == player.level()
                && player.distanceToSqr(entity) <= radiusSquared;
        }
        // Block entities are measured from the block's center, so a block at 0,0,0 is measured
        // from 0.5,0.5,0.5.
        if (target instanceof BlockEntity block) {
            return !block.isRemoved() && block.getLevel() == player.level()
                && player.distanceToSqr(block.getBlockPos().getCenter())
                <= radiusSquared;
        }
        // Any other CinematicEntity implementation is rejected, so a camera aimed at it never
        // starts.
        return false;
    }

    @Inject(
        method = "startCinematicCamera(Lnet/unusual/block_factorys_bosses/client/camera/CinematicCameraTypes;Lnet/unusual/block_factorys_bosses/client/CinematicEntity;Ljava/lang/String;)V",
        at = @At("HEAD"), cancellable = true)
    private static void megabossesrise$participant(CinematicCameraTypes type,
        CinematicEntity target, String bone, CallbackInfo ci) {
        // Cancelling at HEAD keeps startCinematicCamera from running at all for a refused player
        // or target.
        if (!megabossesrise$valid(target)) {
            ci.cancel();
        }
    }

    @Inject(method = "isCameraActive", at = @At("HEAD"))
    private static void megabossesrise$cleanup(
        CallbackInfoReturnable<Boolean> cir) {
        // Uses the activity query as a recurring check. The null test skips validation when
        // nothing is tracked, and an invalid target stops the camera before the original method
        // computes its answer.
        if (trackedTarget != null && !megabossesrise$valid(trackedTarget)) {
            BossesRiseClientCinematicCamera.stopCinematicCamera();
        }
    }
}
