/*
 * Makes ManaService the store for Epic Fight's stamina. Reads of current and maximum stamina and
 * writes to it are redirected to mana for the patch's player. The two setStamina calls inside
 * preTickServer may only lower mana, so Epic Fight's own regeneration cannot raise it.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.skills.ManaService;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

@Mixin(PlayerPatch.class)
public abstract class EpicFightManaBridgeMixin {
    @Inject(method = "getStamina", at = @At("HEAD"), cancellable = true)
    private void megacore$ownedMana(CallbackInfoReturnable<Float> callback) {
        // A patch without an original player falls through to Epic Fight's own value.
        var player = (Player) ((PlayerPatch<?>) (Object) this).getOriginal();
        if (player != null) callback.setReturnValue(ManaService.current(player));
    }

    @Inject(method = "getMaxStamina", at = @At("HEAD"), cancellable = true)
    private void megacore$ownedMaximum(CallbackInfoReturnable<Float> callback) {
        var player = (Player) ((PlayerPatch<?>) (Object) this).getOriginal();
        if (player != null) callback.setReturnValue(ManaService.maximum(player));
    }

    @Inject(method = "setStamina", at = @At("HEAD"), cancellable = true)
    private void megacore$writeOwnedMana(float stamina, CallbackInfo callback) {
        var player = (Player) ((PlayerPatch<?>) (Object) this).getOriginal();
        if (player == null) return;
        ManaService.setCurrent(player, stamina);
        // Cancelling keeps Epic Fight's own stamina field from being written when the value has
        // gone to ManaService.
        callback.cancel();
    }

    /**
     * require = 2 makes mixin application fail unless both setStamina calls in preTickServer are
     * matched.
     */
    @Redirect(method = "preTickServer",
        at = @At(value = "INVOKE", target = "Lyesman/epicfight/world/capabilities/entitypatch/player/PlayerPatch;setStamina(F)V"),
        require = 2)
    private void megacore$disableNativeRegeneration(PlayerPatch<?> instance, float stamina) {
        // Only decreases apply: with current mana at 10, a call with 12 is dropped and a call with
        // 7 sets mana to 7.
        if (stamina < ManaService.current((Player) instance.getOriginal())) ManaService.setCurrent((Player) instance.getOriginal(), stamina);
    }
}
