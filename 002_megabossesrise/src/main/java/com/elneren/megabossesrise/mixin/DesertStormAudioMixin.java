/*
 * Sends every handleStormSounds call to AzhariqStormAudio.tick with the same player, intensity and
 * shelter arguments, then cancels, so the storm mod's own sound code never runs.
 */
package com.elneren.megabossesrise.mixin;

import com.BreadRes.DesertStorms.client.SandstormClientEffects;
import com.elneren.megabossesrise.client.AzhariqStormAudio;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replace the storm ambience with the Azhariq storm audio. */
@Mixin(value = SandstormClientEffects.class, remap = false)
abstract class DesertStormAudioMixin {
    @Inject(method = "handleStormSounds", at = @At("HEAD"), cancellable = true)
    private static void megabossesrise$liveSound(Player player, float intensity,
        float shelter, CallbackInfo ci) {
        // The audio tick runs before the cancel, so it is called exactly as often as the original
        // method would have been.
        AzhariqStormAudio.tick(player, intensity, shelter);
        ci.cancel();
    }
}
