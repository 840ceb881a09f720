/*
 * Cancels SpellCastInteractor's tick, requestCast and requestEnd at their heads, so the interactor
 * neither advances its own state nor issues cast requests.
 */
package com.elneren.megacore.mixin;

import net.minecraft.resources.ResourceLocation;
import net.spell_engine.internals.casting.SpellCast;
import net.spell_engine.internals.casting.SpellCastInteractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Spell Engine's interactor becomes a pure state renderer: its tick and cast requests are cancelled. */
@Mixin(value = SpellCastInteractor.class, remap = false)
public abstract class NativeSpellPresentationOnlyMixin {

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void megacore$ownedClock(CallbackInfo callback) {
        callback.cancel();
    }

    /**
     * One handler serves both request methods, so both must share the (ResourceLocation,
     * TargetSnapshot) parameter list.
     */
    @Inject(method = { "requestCast", "requestEnd" }, at = @At("HEAD"), cancellable = true)
    private void megacore$ownedInput(ResourceLocation spellId, SpellCast.TargetSnapshot targets,
            CallbackInfo callback) {
        callback.cancel();
    }
}
