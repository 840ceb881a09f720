/*
 * Connects NeoForge events into a pipeline that sends a floating damage number to the attacking
 * player. Projectile impacts and melee attacks record where the hit landed, and melee crit events
 * are stored for the critical check. On incoming damage, the critical state of the attempt is
 * opened at highest priority. After damage is applied, the handler consumes the weak-point and
 * critical marks, resolves a contact point, and sends a payload tagged with a running hit id. A
 * weak-point hit also gets particles and a sound. All per-tick state is cleared at every server
 * tick end.
 */
package com.elneren.megacore.combat;

import com.elneren.megacore.network.DamageNumberPayload;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DamageNumberEvents {
    /**
     * Pre-incremented before each send, so ids start at 1. It is reset to 0 when the server stops.
     */
    private static long nextHitId;

    private DamageNumberEvents() {}

    public static void register() {
        var bus = NeoForge.EVENT_BUS;
        // The boolean argument is whether cancelled events are still delivered. These three
        // listeners run last and skip cancelled events.
        bus.addListener(EventPriority.LOWEST, false, DamageNumberEvents::onProjectileImpact);
        bus.addListener(EventPriority.LOWEST, false, DamageNumberEvents::onAttack);
        bus.addListener(EventPriority.LOWEST, false, CriticalHitService::onMeleeCritical);
        // Runs first and also on cancelled events, so every attempt clears the previous mark for
        // its pair even when the damage never lands.
        bus.addListener(EventPriority.HIGHEST, true, DamageNumberEvents::onAttempt);
        // Runs last and still sees cancelled events, so the diagnostic can log "cancelled" as its
        // reason.
        bus.addListener(EventPriority.LOWEST, true, DamageNumberEvents::onIncoming);
        bus.addListener(DamageNumberEvents::onDamageApplied);
        bus.addListener(DamageNumberEvents::onTickEnd);
        bus.addListener(DamageNumberEvents::onServerStopped);
    }

    private static void onProjectileImpact(ProjectileImpactEvent event) {
        // Only server-side impacts by a player-owned projectile on an entity record a contact
        // hint.
        if (!event.getProjectile().level().isClientSide && event.getProjectile().getOwner() instanceof ServerPlayer
                && event.getRayTraceResult() instanceof EntityHitResult hit) DamageNumberHitResolver.projectileImpact(event.getProjectile(), hit);
    }

    private static void onAttack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) DamageNumberHitResolver.meleeAttack(player, event.getTarget());
    }

    private static void onIncoming(LivingIncomingDamageEvent event) {
        if (event.getEntity().level() instanceof ServerLevel && event.getSource().getEntity() instanceof ServerPlayer) {
            DamageNumberDiagnostics.sample("incoming", event.getEntity().level().dimension().location(),
                    event.getEntity().getId(), 0L, event.getAmount(), event.getEntity().position(),
                    event.isCanceled() ? "cancelled" : event.getSource().getMsgId());
        }
    }

    private static void onAttempt(LivingIncomingDamageEvent event) {
        CriticalHitService.beginAttempt(event.getSource(), event.getEntity());
    }

    /**
     * Clearing every tick matters: hints and melee crit events are only trusted within the tick
     * that made them.
     */
    private static void onTickEnd(ServerTickEvent.Post event) { DamageNumberHitResolver.clear(); CriticalHitService.clear(); }
    private static void onServerStopped(ServerStoppedEvent event) {
        DamageNumberHitResolver.clear(); CriticalHitService.clear(); nextHitId = 0L;
    }

    private static void onDamageApplied(LivingDamageEvent.Post event) {
        float finalDamage = event.getNewDamage();
        // Both marks are consumed before the early returns below. A hit that sends no number, such
        // as self-damage, a non-player source or zero damage, still cannot leave a mark behind for
        // a later hit.
        WeakPointHit weakPoint = WeakPointService.consumeApplied(event.getSource(), event.getEntity())
                .orElse(null);
        boolean critical = CriticalHitService.consumeApplied(event.getSource(), event.getEntity());
        if (!(event.getEntity().level() instanceof ServerLevel) || !(event.getSource().getEntity() instanceof ServerPlayer attacker)
                || event.getEntity() == attacker) return;
        LivingEntity target = event.getEntity();
        // NaN, infinite, zero and negative amounts are skipped and logged instead of being shown.
        if (!Float.isFinite(finalDamage) || finalDamage <= 0f) {
            DamageNumberDiagnostics.sample("skip", target.level().dimension().location(), target.getId(), 0L,
                    finalDamage, target.position(), "no-positive-damage");
            return;
        }

        DamageNumberHitResolver.Contact contact = DamageNumberHitResolver.resolve(attacker, event.getSource(), target);
        // A contact point with any non-finite coordinate is rejected, and no hit id is used up.
        if (!DamageNumberGeometry.finite(contact.position())) {
            DamageNumberDiagnostics.sample("skip", target.level().dimension().location(), target.getId(), 0L,
                    finalDamage, contact.position(), "invalid-contact");
            return;
        }
        long hitId = ++nextHitId;
        PacketDistributor.sendToPlayer(attacker, new DamageNumberPayload(target.getId(), finalDamage,
                weakPoint != null, critical, target.level().dimension().location(), contact.position().x,
                contact.position().y, contact.position().z, hitId));
        DamageNumberDiagnostics.sample("sent", target.level().dimension().location(), target.getId(), hitId,
                finalDamage, contact.position(), contact.method() + ":" + (critical ? "critical" : weakPoint != null ? "weak-point" : "normal"));

        // A weak-point hit gets 7 crit particles and an amethyst sound at volume 0.55 and pitch
        // 1.45. The null player means the attacker hears it too.
        if (weakPoint != null) {
            ServerLevel level = attacker.serverLevel();
            level.sendParticles(ParticleTypes.CRIT, weakPoint.location().x, weakPoint.location().y,
                    weakPoint.location().z, 7, 0.16, 0.12, 0.16, 0.035);
            level.playSound(null, weakPoint.location().x, weakPoint.location().y, weakPoint.location().z,
                    SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 0.55f, 1.45f);
        }
    }
}
