/*
 * Gates fire breath of managed Ice and Fire dragons on the server through four listeners: charge
 * spawns, fire events, and pre-tick and post-tick. A dragon on the native preset that is the
 * expected managed dragon and is not suspended passes through all four untouched. Otherwise breath
 * is cancelled or stopped when the dragon is unexpected, its aggression is suspended, or
 * DragonBreathCooldown refuses the current burst. stopBreath swaps a FIRE ground attack to BITE
 * and leaves a persistent marker, and restoreAttack swaps it back once cooling ends. Dragons owned
 * by DragonCombatBrain only have breathing toggled and are otherwise left to the brain.
 */
package com.elneren.megadragons.runtime;

import com.iafenvoy.iceandfire.entity.DragonBaseEntity;
import com.iafenvoy.iceandfire.entity.DragonChargeEntity;
import com.iafenvoy.iceandfire.entity.util.dragon.IafDragonAttacks;
import com.iafenvoy.iceandfire.event.DragonFireEvent;
import com.iafenvoy.uranus.animation.IAnimatedEntity;
import com.elneren.megadragons.MegaDragons;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

final class DragonNativeBreathBoundary {
    /**
     * Persistent marker meaning the FIRE ground attack was swapped out by stopBreath. It is kept
     * in entity data so it survives a save.
     */
    private static final String RESTORE_FIRE = "megadragons_breath_restore_fire";

    private DragonNativeBreathBoundary() {}

    static void register(IEventBus bus) {
        // HIGHEST priority with receiveCanceled false: these run before normal listeners and skip
        // events another listener has already cancelled.
        bus.addListener(EventPriority.HIGHEST, false, DragonNativeBreathBoundary::onEmission);
        bus.addListener(EventPriority.HIGHEST, false, DragonNativeBreathBoundary::onCharge);
        bus.addListener(DragonNativeBreathBoundary::beforeTick);
        bus.addListener(DragonNativeBreathBoundary::afterTick);
    }

    /**
     * Only gates charges created fresh on the server by a managed dragon. Charges loaded from disk
     * are left as they are.
     */
    private static void onCharge(EntityJoinLevelEvent event) {
        if (event.loadedFromDisk() || event.getLevel().isClientSide()
                || !(event.getEntity() instanceof DragonChargeEntity charge)
                || !(charge.getOwner() instanceof DragonBaseEntity dragon)
                || !IceAndFireDragonAdapter.isManaged(dragon)) return;
        if (unmodifiedCombat(dragon)) return;
        // A brain-owned dragon may spawn a charge only while the brain reports it is emitting.
        if (DragonCombatBrain.owns(dragon) && !DragonCombatBrain.emitting(dragon)) {
            event.setCanceled(true);
            return;
        }
        // Cancels the charge when the dragon is not the expected one, is suspended, or the
        // cooldown refuses emission at the current game time for this dragon's burst length.
        long now = dragon.level().getGameTime();
        if (!DragonEventService.isExpectedManagedDragon(dragon)
                || IceAndFireDragonAdapter.isAggressionSuspended(dragon)
                || !DragonBreathCooldown.allowEmission(dragon.getPersistentData(),
                        now, burstTicks(dragon))) {
            event.setCanceled(true); stopBreath(dragon);
        }
    }

    private static void beforeTick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof DragonBaseEntity dragon)
                || dragon.level().isClientSide() || !IceAndFireDragonAdapter.isManaged(dragon)) return;
        if (unmodifiedCombat(dragon)) return;
        // For brain-owned dragons the air attack is forced back to SCORCH_STREAM on every tick
        // before the entity logic runs.
        if (DragonCombatBrain.owns(dragon))
            dragon.airAttack = IafDragonAttacks.Air.SCORCH_STREAM;
        if (IceAndFireDragonAdapter.isAggressionSuspended(dragon)
                || DragonBreathCooldown.cooling(dragon.getPersistentData(),
                    dragon.level().getGameTime(), burstTicks(dragon))) stopBreath(dragon);
        else restoreAttack(dragon);
    }

    private static void onEmission(DragonFireEvent event) {
        DragonBaseEntity dragon = event.getDragon();
        if (dragon.level().isClientSide() || !IceAndFireDragonAdapter.isManaged(dragon)) return;
        if (unmodifiedCombat(dragon)) return;
        long now = dragon.level().getGameTime();
        // Only an unexpected or suspended dragon interrupts the stored cooldown. A plain cooldown
        // refusal just cancels without interrupting.
        if (!DragonEventService.isExpectedManagedDragon(dragon)
                || IceAndFireDragonAdapter.isAggressionSuspended(dragon)) {
            DragonBreathCooldown.interrupt(dragon.getPersistentData(), now);
            event.setCanceled(true); stopBreath(dragon);
        } else if (!DragonBreathCooldown.allowEmission(dragon.getPersistentData(), now,
                burstTicks(dragon))) {
            event.setCanceled(true); stopBreath(dragon);
        }
    }

    private static void afterTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof DragonBaseEntity dragon)
                || dragon.level().isClientSide() || !IceAndFireDragonAdapter.isManaged(dragon)) return;
        if (unmodifiedCombat(dragon)) return;
        long now = dragon.level().getGameTime();
        // Interrupting before reading cooling lets a suspension end the current burst within the
        // same tick.
        if (IceAndFireDragonAdapter.isAggressionSuspended(dragon))
            DragonBreathCooldown.interrupt(dragon.getPersistentData(), now);
        boolean cooling = DragonBreathCooldown.cooling(dragon.getPersistentData(),
            now, burstTicks(dragon));
        if (!cooling && !IceAndFireDragonAdapter.isAggressionSuspended(dragon)) restoreAttack(dragon);
        else stopBreath(dragon);
        // The previous cooling state is stored so the log line is written only on a change between
        // cooldown and ready, not on every tick.
        boolean wasCooling = dragon.getPersistentData()
            .getBoolean("megadragons_breath_cooling");
        if (wasCooling != cooling) {
            dragon.getPersistentData().putBoolean("megadragons_breath_cooling", cooling);
            MegaDragons.LOGGER.info(
                "Dragon breath {} dragon={} tick={} restTicks={} ground={} air={} suspended={}",
                cooling ? "cooldown" : "ready", dragon.getUUID(), now,
                280, dragon.groundAttack, dragon.airAttack,
                IceAndFireDragonAdapter.isAggressionSuspended(dragon));
        }
    }

    /**
     * Burst length depends on the dragon's profile and on whether it is on a wandering raid.
     */
    private static int burstTicks(DragonBaseEntity dragon) {
        return DragonBreathCooldown.burstTicks(IceAndFireDragonAdapter.profile(dragon),
            IceAndFireDragonAdapter.isWanderingRaid(dragon));
    }

    /**
     * All three conditions are needed to bypass the gate. A native-preset dragon whose aggression
     * is suspended is still stopped.
     */
    private static boolean unmodifiedCombat(DragonBaseEntity dragon) {
        return DragonCombatPresets.nativeAI(dragon)
            && DragonEventService.isExpectedManagedDragon(dragon)
            && !IceAndFireDragonAdapter.isAggressionSuspended(dragon);
    }

    private static void stopBreath(DragonBaseEntity dragon) {
        // When the brain owns the dragon, only breathing is cleared, and only while the brain is
        // not busy. Attacks and animation are not touched.
        if (DragonCombatBrain.owns(dragon)) {
            if (!DragonCombatBrain.busy(dragon)) dragon.setBreathingFire(false);
            return;
        }
        dragon.setBreathingFire(false); dragon.fireBreathTicks = 0; dragon.burningTarget = null;
        // Sets the marker only when it actually replaces FIRE, so restoreAttack does not turn on
        // fire for a dragon that never had it.
        if (dragon.groundAttack == IafDragonAttacks.Ground.FIRE) {
            dragon.getPersistentData().putBoolean(RESTORE_FIRE, true);
            dragon.groundAttack = IafDragonAttacks.Ground.BITE;
        }
        if (dragon.getAnimation() == DragonBaseEntity.ANIMATION_FIRECHARGE)
            dragon.setAnimation(IAnimatedEntity.NO_ANIMATION);
    }

    private static void restoreAttack(DragonBaseEntity dragon) {
        if (DragonCombatBrain.owns(dragon)) return;
        // FIRE is also restored when the dragon holds its ground position even without the marker.
        // Either way the marker is cleared, and only for the expected dragon.
        if (DragonEventService.isExpectedManagedDragon(dragon)
                && (dragon.getPersistentData().getBoolean(RESTORE_FIRE)
                || DragonEventService.holdsGroundPosition(dragon))) {
            dragon.groundAttack = IafDragonAttacks.Ground.FIRE;
            dragon.getPersistentData().remove(RESTORE_FIRE);
        }
    }
}
