/*
 * Overrides the boss mod's cinematic HUD hiding on the client while a battle bar is shown. Its
 * static wasHideGui field carries a saved hideGui value between the pre-tick and cleanup hooks.
 */
package com.elneren.megabossesrise.mixin;

import com.elneren.megabossesrise.client.BossesRiseMusicClient;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.unusual.block_factorys_bosses.client.camera.renderer.HideGUIRenderer",
        remap = false)
abstract class EncounterCinematicHudMixin {
    @Shadow
    private static Boolean wasHideGui;

    @Inject(method = "onTickPre", at = @At("HEAD"), cancellable = true)
    private static void megabossesrise$battleHud(
            CallbackInfo ci) {
        if (!BossesRiseMusicClient.hasBattleBar()) return;
        // The saved value is written back and then cleared. This returns the HUD to its prior
        // setting, and the cleanup hook later finds nothing to restore and cancels.
        if (wasHideGui != null) {
            Minecraft.getInstance().options.hideGui = wasHideGui;
            wasHideGui = null;
        }
        ci.cancel();
    }

    @Inject(method = "cleanup", at = @At("HEAD"), cancellable = true)
    private void megabossesrise$preserveUserHud(CallbackInfo ci) {
        if (wasHideGui == null) ci.cancel();
    }
}
