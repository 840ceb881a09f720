/*
 * Runs a one-shot breath check at server start, only when the system property
 * megacore.requiredLocationSmoke is true. It spawns a managed FIRST_OMEN dragon in the overworld
 * and drives native breath through DragonCombatBrain.emitNative. A lowest-priority listener, which
 * also receives already-canceled events, tallies how each DragonFireEvent for that dragon ends
 * into static counters. The static subject field ties the listener to this dragon. The run expects
 * two cancellations while on cooldown, one acceptance once the rest key is gone, and a third
 * cancellation after aggression is suspended; any mismatch throws. The finally block aborts the
 * world event and discards the dragon whether the checks pass or throw.
 */
package com.elneren.megadragons.runtime;

import com.iafenvoy.iceandfire.entity.DragonBaseEntity;
import com.iafenvoy.iceandfire.event.DragonFireEvent;
import com.elneren.megadragons.MegaDragons;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

final class DragonNativeBreathSmoke {
    /**
     * Compared by identity in the fire listener, so only events for this dragon are counted; it is
     * null outside the check.
     */
    private static DragonBaseEntity subject;
    /**
     * Neither counter is reset, so every later expected value is cumulative across the whole run.
     */
    private static int canceled;
    private static int accepted;

    private DragonNativeBreathSmoke() {}

    static void register() {
        if (!Boolean.getBoolean("megacore.requiredLocationSmoke")) return;
        // The true flag subscribes to canceled events too, and LOWEST priority means the outcome
        // is read after other listeners have decided it.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true,
                (DragonFireEvent event) -> { if (event.getDragon() == subject) {
                    if(event.isCanceled()) canceled++; else accepted++; } });
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> {
            ServerLevel level = event.getServer().overworld();
            var data = DragonWorldData.get(level);
            // Throws unless there is no active dragon and the current profile is FIRST_OMEN,
            // because the check begins its own world event.
            if (data.activeDragon() != null
                    || data.currentProfile() != DragonEncounterProfile.FIRST_OMEN) {
                throw new IllegalStateException("SETUP_ERROR: breath smoke requires a fresh world");
            }
            EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.get(DragonEncounterProfile.FIRST_OMEN.entityType());
            subject =
                    (DragonBaseEntity) entityType.create(level);
            subject.getPersistentData().putBoolean("megadragons_managed", true);
            DragonCombatPresets.withFixturePreset(DragonCombatPresets.Preset.SCRIPTED, () -> DragonCombatPresets.initialize(subject));
            subject.getPersistentData().putString("megadragons_profile",
                    DragonEncounterProfile.FIRST_OMEN.id());
            // Placed at the origin, 16 blocks below the build limit.
            subject.moveTo(0, level.getMaxBuildHeight() - 16, 0);
            data.beginWorldEvent(subject.getUUID(), UUID.randomUUID(), subject.blockPosition(), false);
            try {
                long now = level.getGameTime(); int burst = DragonBreathCooldown.burstTicks(DragonEncounterProfile.FIRST_OMEN, false);
                // The start time passed is exactly one burst length before now.
                DragonBreathCooldown.allowEmission(subject.getPersistentData(), now - burst, burst);
                subject.setBreathingFire(true);
                DragonCombatBrain.emitNative(subject,new Vec3(10,subject.getY(),10),false);
                DragonCombatBrain.emitNative(subject,new Vec3(10,subject.getY(),10),true);
                // Both emissions, without and with the last flag, must be canceled, none accepted,
                // and the breathing flag must have been cleared.
                if (canceled != 2 || accepted != 0 || subject.isBreathingFire()) {
                    throw new IllegalStateException("BREATH_NATIVE_SMOKE cooldown bypassed by beam/charge");
                }
                // Removing the stored rest end lets the next emission count as ready.
                subject.getPersistentData().remove("megadragons_breath_rest_end");
                DragonCombatBrain.emitNative(subject,new Vec3(10,subject.getY(),10),true);
                // Only one acceptance may exist, and the dragon must be in the fire-charge
                // animation.
                if (accepted != 1 || subject.getAnimation() != DragonBaseEntity.ANIMATION_FIRECHARGE) {
                    throw new IllegalStateException("BREATH_NATIVE_SMOKE ready native attack was blocked");
                }
                IceAndFireDragonAdapter.suspendAggression(subject);
                DragonCombatBrain.emitNative(subject,new Vec3(10,subject.getY(),10),true);
                // Three means the two earlier cancellations plus this one, since the counters
                // carry over.
                if (canceled != 3) throw new IllegalStateException("BREATH_NATIVE_SMOKE suspended emission escaped");
            MegaDragons.LOGGER.info("BREATH_NATIVE_SMOKE PASS native beam/charge rejected during cooldown; ready charge accepted; suspension retained");
            } finally {
                data.abortActiveWithoutProgress();
                subject.discard();
                subject = null;
            }
        });
    }
}
