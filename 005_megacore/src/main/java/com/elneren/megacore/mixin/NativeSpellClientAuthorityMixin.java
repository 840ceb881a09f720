/*
 * Turns ClientCastController into a view of server-owned spell state. Its tick and startSpellCast
 * are cancelled, so the client never advances or starts a cast on its own. predictedProcess and
 * progress read the process from the player's SpellCastInteractor. currentTargets reports at most
 * the single entity that ClientSkillTargeting says is looked at and highlighted.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.client.ClientSkillTargeting;

import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.spell_engine.api.spell.Spell;
import net.spell_engine.client.casting.ClientCastController;
import net.spell_engine.internals.casting.SpellCast;
import net.spell_engine.internals.casting.SpellCaster;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes the client cast controller project only server-owned presentation. Its tick and cast
 * input are cancelled; targets come from the highlighted entity being looked at.
 */
@Mixin(value = ClientCastController.class, remap = false)
public abstract class NativeSpellClientAuthorityMixin {

    /**
     * Local player whose SpellCaster.Player interactor supplies the process and progress results.
     */
    @Shadow @Final private LocalPlayer player;

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void megacore$noPredictionClock(CallbackInfo callback) {
        callback.cancel();
    }

    @Inject(method = "currentTargets", at = @At("HEAD"), cancellable = true)
    private void megacore$liveTargets(CallbackInfoReturnable<List<Entity>> callback) {
        final LivingEntity target = ClientSkillTargeting.lookedAt();
        // Yields an empty list, never null, when nothing is looked at; a looked-at entity that is
        // not highlighted also yields no targets.
        callback.setReturnValue(target != null && ClientSkillTargeting.highlighted(target)
                ? List.of(target) : List.of());
    }

    @Inject(method = "predictedProcess", at = @At("HEAD"), cancellable = true)
    private void megacore$serverPresentation(CallbackInfoReturnable<SpellCast.Process> callback) {
        callback.setReturnValue(((SpellCaster.Player) this.player).getInteractor().process());
    }

    @Inject(method = "progress", at = @At("HEAD"), cancellable = true)
    private void megacore$serverProgress(CallbackInfoReturnable<SpellCast.Progress> callback) {
        final var process = ((SpellCaster.Player) this.player).getInteractor().process();
        // Progress is computed from the level's game time; with no active process, the controller
        // reports null.
        callback.setReturnValue(process == null ? null
                : process.progress(this.player.level().getGameTime()));
    }

    @Inject(method = "startSpellCast", at = @At("HEAD"), cancellable = true)
    private void megacore$ownedInput(ItemStack item, Holder<Spell> spell,
            CallbackInfoReturnable<SpellCast.Attempt> callback) {
        // Attempt.none() is returned for every item and spell, so callers see no cast attempt
        // begin on the client.
        callback.setReturnValue(SpellCast.Attempt.none());
    }
}
