/*
 * Hooks the sandworm boss so the Sirok encounter can gate, start and finish its native fight.
 * startFight is held back unless SirokRuntime.canBeginFight agrees, and it is started when a
 * player first damages an owned Sirok. Each completed start opens the encounter phase and the HUD.
 * Each tick reports a dying boss to SirokRuntime, marks in persistent data that the dead state was
 * active, and feeds phase and state flags to SirokBossHud for owned bosses. That mark later stops
 * shouldCancelDeath from holding back the death.
 */
package com.elneren.megabossesrise.mixin;

import com.elneren.megabossesrise.SirokBossHud;
import com.elneren.megabossesrise.SirokEncounter;
import com.elneren.megabossesrise.SirokRuntime;
import com.elneren.megacore.boss.BossEncounterPhases;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.unusual.block_factorys_bosses.entity.boss.AbstractStateBossEntity;
import net.unusual.block_factorys_bosses.state.StateController;
import net.unusual.block_factorys_bosses.state.StateRef;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.unusual.block_factorys_bosses.entity.boss.sandworm.SandwormEntity")
abstract class SirokEntityMixin implements SirokEncounter {
    @Shadow(remap = false) public abstract StateController getStateController();
    @Shadow(remap = false) @Final private static StateRef INTRO_STATE;
    @Shadow(remap = false) @Final private static StateRef DEAD_STATE;
    @Shadow(remap = false) private void startFight() { throw new AssertionError(); }
    @Shadow(remap = false) public abstract boolean isDying();
    @Shadow(remap = false) public abstract boolean shouldCancelDeath();

    /**
     * A boss phase other than -1, or an active intro state, counts as begun, so a fresh boss at
     * phase -1 with no intro yet reports false.
     */
    @Override
    public boolean hasBegunFight() {
        return ((LivingEntity) (Object) this).getEntityData().get(AbstractStateBossEntity.DATA_BOSS_PHASE) != -1
                || getStateController().hasActiveStateRef(INTRO_STATE);
    }

    /**
     * Goes through the shadowed startFight, so the quest gate below can still cancel it, and then
     * no phase or HUD start follows.
     */
    @Override
    public void beginApproach() { if (!hasBegunFight()) startFight(); }

    @Override
    public boolean isNativeFinalDeath() { return isDying(); }

    /**
     * Runs on every return of startDeathSequence, but reports victory only if the boss is now
     * dying.
     */
    @Inject(method = "startDeathSequence", at = @At("RETURN"), remap = false)
    private void megabossesrise$defeated(CallbackInfo callback) {
        if (isDying()) SirokRuntime.nativeVictory((LivingEntity) (Object) this);
    }

    /**
     * Once the dead state has been reached while dying, this answers false before the native check
     * runs, so the death is no longer held back.
     */
    @Inject(method = "shouldCancelDeath", at = @At("HEAD"), cancellable = true, remap = false)
    private void megabossesrise$finishCorpse(CallbackInfoReturnable<Boolean> callback) {
        if (isDying() && ((LivingEntity) (Object) this).getPersistentData()
                .getBoolean("megabossesrise:sirok_dead_state_reached")) callback.setReturnValue(false);
    }

    /**
     * Cancelling at the head skips the whole native start, including the tail hook that opens the
     * phase and the HUD.
     */
    @Inject(method = "startFight", at = @At("HEAD"), cancellable = true, remap = false)
    private void megabossesrise$questBeforeFight(CallbackInfo callback) {
        if (!SirokRuntime.canBeginFight((LivingEntity) (Object) this)) callback.cancel();
    }

    /**
     * Server side only: an owned Sirok still at phase -1 with no intro starts its fight on the
     * first positive damage whose source entity is a player.
     */
    @Inject(method = "reallyHurt", at = @At("HEAD"), remap = false)
    private void megabossesrise$playerAttack(DamageSource source, float amount,
                                             CallbackInfoReturnable<Boolean> callback) {
        LivingEntity body = (LivingEntity) (Object) this;
        if (!body.level().isClientSide && body.getPersistentData().getBoolean("megabossesrise:owned_sirok")
                && amount > 0 && source.getEntity() instanceof Player
                && body.getEntityData().get(AbstractStateBossEntity.DATA_BOSS_PHASE) == -1
                && !getStateController().hasActiveStateRef(INTRO_STATE)) startFight();
    }

    @Inject(method = "startFight", at = @At("TAIL"), remap = false)
    private void megabossesrise$fightStarted(CallbackInfo callback) {
        BossEncounterPhases.begin((LivingEntity) (Object) this, "sirok-native-start");
        SirokBossHud.started((LivingEntity) (Object) this);
    }

    /**
     * nativeVictory is called on every tick while dying, not just once. The dead-state mark is
     * written for every Sirok, owned or not, before the owned check returns.
     */
    @Inject(method = "tick", at = @At("TAIL"), remap = false)
    private void megabossesrise$restoreNativeBar(CallbackInfo callback) {
        LivingEntity body = (LivingEntity) (Object) this;
        StateController state = getStateController();
        if (isDying()) SirokRuntime.nativeVictory(body);
        if (state.isStateActive(DEAD_STATE)) body.getPersistentData().putBoolean("megabossesrise:sirok_dead_state_reached", true);
        if (!body.getPersistentData().getBoolean("megabossesrise:owned_sirok")) return;
        int phase = body.getEntityData().get(AbstractStateBossEntity.DATA_BOSS_PHASE);
        SirokBossHud.tick(body, phase, state.hasActiveStateRef(INTRO_STATE), state.hasActiveStateRef(DEAD_STATE));
    }
}
