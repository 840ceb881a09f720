/*
 * Intercepts Ice and Fire's native dragon-fire area event and swaps its damage for managed
 * fire-lineage dragons. The event class is loaded by name, and its accessors are looked up once in
 * register into static Method fields, so register must run before any event arrives. The listener
 * cancels native fire for managed fire profiles. When the dragon is the expected managed one and
 * its aggression is not suspended, it instead hurts players in a cube around the target with
 * capped, line-of-sight-gated dragon fire damage.
 */
package com.elneren.megadragons.runtime;

import com.elneren.megadragons.MegaDragons;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;

final class DragonNativeFireDamageBoundary {
    /**
     * Loaded by name, so a missing or renamed class surfaces as an IllegalStateException from
     * register.
     */
    private static final String NATIVE_EVENT_CLASS =
            "com.iafenvoy.iceandfire.event.DragonFireDamageWorldEvent";
    private static final ResourceKey<DamageType> DRAGON_FIRE_DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("iceandfire", "dragon_fire"));
    /**
     * Filled by register and then read by every event call; these are null until registration
     * succeeds.
     */
    private static Method getDragon;
    private static Method getTargetX;
    private static Method getTargetY;
    private static Method getTargetZ;

    private DragonNativeFireDamageBoundary() {}

    static void register(IEventBus bus) {
        try {
            var rawEventClass = Class.forName(NATIVE_EVENT_CLASS);
            // The event must be both a NeoForge Event and cancellable, because the listener casts
            // it to ICancellableEvent.
            if (!Event.class.isAssignableFrom(rawEventClass)
                    || !ICancellableEvent.class.isAssignableFrom(rawEventClass)) {
                throw new IllegalStateException(NATIVE_EVENT_CLASS + " is not a cancellable NeoForge event");
            }
            getDragon = rawEventClass.getMethod("getDragon");
            getTargetX = rawEventClass.getMethod("getTargetX");
            getTargetY = rawEventClass.getMethod("getTargetY");
            getTargetZ = rawEventClass.getMethod("getTargetZ");
            @SuppressWarnings("unchecked")
            var eventClass = (Class<Event>) rawEventClass;
            Consumer<Event> listener = DragonNativeFireDamageBoundary::onNativeFireArea;
            // HIGHEST priority with receiveCanceled false: it runs before other listeners and
            // skips events already canceled.
            bus.addListener(EventPriority.HIGHEST, false, eventClass, listener);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Ice and Fire managed breath boundary is unavailable", exception);
        }
    }

    private static void onNativeFireArea(Event event) {
        try {
            var rawDragon = getDragon.invoke(event);
            // Ignores events whose dragon is not a Mob or is on the client side.
            if (!(rawDragon instanceof Mob dragon) || !(dragon.level() instanceof ServerLevel level)) return;

            var profile = IceAndFireDragonAdapter.profile(dragon);
            // Only a dragon that has a profile of FIRE kind is intercepted; all others keep their
            // native fire untouched.
            var managedNativeFire = DragonPlayerDamagePolicy.interceptsNativeFireArea(
                    profile != null, profile != null && profile.kind() == DragonEncounterProfile.DragonKind.FIRE);
            if (!managedNativeFire) return;

            // Native fire of managed fire lineages is always canceled, even when the
            // identity and suspension gates below then deny the managed replacement.
            ((ICancellableEvent) event).setCanceled(true);
            // Cancellation has already happened, so a denied dragon deals no fire at all.
            if (!DragonPlayerDamagePolicy.permitsManagedAttack(DragonEventService.isExpectedManagedDragon(dragon),
                    IceAndFireDragonAdapter.isAggressionSuspended(dragon))) return;

            // Target coordinates are read as Number and widened to double, whichever numeric type
            // the accessors return.
            applyManagedFireArea(level, dragon, profile,
                    ((Number) getTargetX.invoke(event)).doubleValue(),
                    ((Number) getTargetY.invoke(event)).doubleValue(),
                    ((Number) getTargetZ.invoke(event)).doubleValue());
        } catch (ReflectiveOperationException exception) {
            MegaDragons.LOGGER.error("Managed dragon fire boundary failed", exception);
            // On a reflection failure the native fire is still canceled, so a broken lookup never
            // lets unmanaged damage through.
            if (event instanceof ICancellableEvent cancellable) cancellable.setCanceled(true);
        }
    }

    private static void applyManagedFireArea(ServerLevel level, Mob dragon, DragonEncounterProfile profile,
            double targetX, double targetY, double targetZ) {
        double radius = DragonPlayerDamagePolicy.MANAGED_FIRE_AREA_RADIUS;
        // A cube centred on the target with half-width 3.5, so 7 blocks per side.
        AABB area = new AABB(targetX - radius, targetY - radius, targetZ - radius,
                targetX + radius, targetY + radius, targetZ + radius);
        // Example: a wandering dragon uses 3.5 × 0.45 = 1.575 per hit regardless of its profile
        // maximum.
        float rawDamage = DragonPlayerDamagePolicy.managedFireContactDamage(
                profile.maximumDamagePerHit(), IceAndFireDragonAdapter.isWanderingRaid(dragon));
        // Zero comes back for a non-finite or non-positive maximum; then no player is touched.
        if (rawDamage <= 0) return;
        var damageTypes = level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE);
        Holder<DamageType> holderOrThrow = damageTypes.getHolderOrThrow(DRAGON_FIRE_DAMAGE);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, area)) {
            // Dead players, spectators and players the dragon cannot see are spared.
            if (!player.isAlive() || player.isSpectator() || !dragon.hasLineOfSight(player)) continue;

            // A fresh source per player attributes the damage to the dragon.
            DamageSource source = new DamageSource(holderOrThrow, dragon);
            player.hurt(source, rawDamage);
            player.igniteForSeconds(DragonPlayerDamagePolicy.MANAGED_FIRE_AFTERBURN_SECONDS);
        }
    }
}
