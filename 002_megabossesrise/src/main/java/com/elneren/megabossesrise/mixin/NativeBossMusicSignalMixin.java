/*
 * Drives the server music flag of the boss mod's state boss entity from BossEncounterPhases and
 * logs a diagnostic after every setPlayingMusic call. Binding happens before tracking and on each
 * tick. A start request begins the encounter, and on the server the stored flag is the encounter's
 * battle state. Each diagnostic is keyed by entity UUID and records the bar id, value,
 * tracked-boss entry, phase, visibility, viewer count and dimension.
 */
package com.elneren.megabossesrise.mixin;

import com.elneren.megacore.boss.BossEncounterPhases;
import com.elneren.megacore.boss.BossMusicDiagnostics;
import com.elneren.megacore.boss.NativeBossEncounter;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.unusual.block_factorys_bosses.util.BossHandling;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.unusual.block_factorys_bosses.entity.boss.AbstractStateBossEntity",
        remap = false)
public abstract class NativeBossMusicSignalMixin extends Monster implements NativeBossEncounter {
    @Shadow
    @Final
    protected ServerBossEvent bossEvent;

    protected NativeBossMusicSignalMixin(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Shadow
    public abstract int getBossPhase();

    @Shadow
    public abstract void setPlayingMusic(boolean playing);

    @Inject(method = "startSeenByPlayer", at = @At("HEAD"))
    private void megabossesrise$bindBeforeTracking(ServerPlayer player, CallbackInfo ci) {
        BossEncounterPhases.bind(this, bossEvent);
    }

    @ModifyVariable(method = "setPlayingMusic", at = @At("HEAD"), argsOnly = true)
    private boolean megabossesrise$encounterMusic(boolean requested) {
        // Client-side calls keep the requested value, so only the server flag follows the
        // encounter.
        if (level().isClientSide) return requested;
        if (requested) BossEncounterPhases.begin(this, "bossesrise-native-start");
        // With a battle in progress, a false request still stores true. With no battle, a true
        // request begins the encounter and then stores whatever battle reports.
        return BossEncounterPhases.battle(this);
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void megabossesrise$projectEncounter(CallbackInfo ci) {
        if (level().isClientSide) return;
        BossEncounterPhases.bind(this, bossEvent);
        // This call passes through both setPlayingMusic hooks, so a diagnostic is also produced on
        // every server tick.
        setPlayingMusic(BossEncounterPhases.battle(this));
    }

    @Inject(method = "setPlayingMusic", at = @At("RETURN"))
    private void megabossesrise$musicSignal(boolean playing, CallbackInfo ci) {
        if (level().isClientSide) return;
        BossHandling.TrackedBoss tracked = BossHandling.TRACKED_BOSSES.get(bossEvent.getId());
        // At RETURN, playing holds the argument as rewritten at HEAD, so the logged requested
        // value is the battle state rather than the caller's original request.
        BossMusicDiagnostics.changed("server/bossesrise/" + getUUID(),
                "bar=" + bossEvent.getId() + " requested=" + playing
                        + " tracked=" + tracked + " phase=" + getBossPhase()
                        + " visible=" + bossEvent.isVisible()
                        + " viewers=" + bossEvent.getPlayers().size()
                        + " dimension=" + level().dimension().location());
    }
}
