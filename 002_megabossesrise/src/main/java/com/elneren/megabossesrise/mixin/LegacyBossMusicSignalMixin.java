/*
 * Drives the server-side music flag of the boss mod's base boss entity from the shared
 * BossEncounterPhases state. The boss event is bound to the encounter before a player starts
 * tracking it and again on each tick. A request to start music begins the encounter, and the value
 * actually stored is the encounter's battle state. On the client, requests pass through unchanged.
 */
package com.elneren.megabossesrise.mixin;

import com.elneren.megacore.boss.BossEncounterPhases;
import com.elneren.megacore.boss.NativeBossEncounter;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.unusual.block_factorys_bosses.entity.boss.AbstractBossEntity", remap = false)
public abstract class LegacyBossMusicSignalMixin extends Monster implements NativeBossEncounter {
    @Shadow
    @Final
    protected ServerBossEvent bossEvent;

    protected LegacyBossMusicSignalMixin(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Shadow
    public abstract void setPlayingMusic(boolean playing);

    @Inject(method = "startSeenByPlayer", at = @At("HEAD"))
    private void megabossesrise$bindBeforeTracking(ServerPlayer player, CallbackInfo ci) {
        // Binding here links the boss event before the first viewer is tracked, ahead of the first
        // tick's bind.
        BossEncounterPhases.bind(this, bossEvent);
    }

    @ModifyVariable(method = "setPlayingMusic", at = @At("HEAD"), argsOnly = true)
    private boolean megabossesrise$encounterMusic(boolean requested) {
        if (level().isClientSide) return requested;
        if (requested) BossEncounterPhases.begin(this, "bossesrise-native-start");
        // The caller's request is replaced by the battle state. For example, a false request
        // during an active battle still stores true.
        return BossEncounterPhases.battle(this);
    }

    /**
     * Mirrors the encounter's battle state into the native music flag every tick.
     */
    @Inject(method = "tick", at = @At("RETURN"))
    private void megabossesrise$projectEncounter(CallbackInfo ci) {
        if (level().isClientSide) return;
        BossEncounterPhases.bind(this, bossEvent);
        // This call goes back through the ModifyVariable hook with the battle value as its
        // argument. While battle is true, begin is therefore called again on each tick.
        setPlayingMusic(BossEncounterPhases.battle(this));
    }
}
