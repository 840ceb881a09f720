/*
 * Registers server-side NeoForge listeners that ask WildHostileCombatPolicy whether an attacker
 * may harm a victim, and block the hit when it says no. Direct damage is cancelled, projectile
 * hits on entities are cancelled before impact, and forbidden victims are dropped from an
 * explosion's affected list. Non-living traceable entities get a persistent ALLIED_SOURCE flag as
 * they join a level, built from their owner or the policy's actor. Every listener does nothing on
 * the client side.
 */
package com.elneren.megacore.combat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/** Server ingress guard between wild hostiles and owned or allied entities/players. */
public final class AlliedCombatProtection {
    /**
     * Key of the persistent-data boolean that rememberSource writes on non-living traceable
     * entities.
     */
    public static final String ALLIED_SOURCE = "megacoreAlliedSource";

    private AlliedCombatProtection() {
    }

    public static void register() {
        IEventBus bus = NeoForge.EVENT_BUS;
        // HIGHEST priority lets this cancellation run before lower-priority damage listeners see
        // the event.
        bus.addListener(EventPriority.HIGHEST, (LivingIncomingDamageEvent event) -> {
            if (!event.getEntity().level().isClientSide()
                    && WildHostileCombatPolicy.preventsDamage(event.getEntity(), event.getSource())) {
                event.setCanceled(true);
            }
        });
        bus.addListener(EventPriority.HIGHEST, (ProjectileImpactEvent event) -> {
            // Only entity hits are checked, so block hits pass through; the projectile is first
            // resolved to its responsible entity.
            if (!event.getProjectile().level().isClientSide()
                    && event.getRayTraceResult() instanceof EntityHitResult hit
                    && WildHostileCombatPolicy.forbidden(
                            WildHostileCombatPolicy.responsible(event.getProjectile()), hit.getEntity())) {
                event.setCanceled(true);
            }
        });
        // LOWEST priority lets this filter run after other Detonate listeners have edited the
        // affected list.
        bus.addListener(EventPriority.LOWEST, (ExplosionEvent.Detonate event) -> {
            if (event.getLevel().isClientSide()) return;
            Explosion explosion = event.getExplosion();
            // The indirect source is preferred over the direct one and then resolved through
            // responsible; if nothing is found, the policy's actor is used.
            Entity source = WildHostileCombatPolicy.responsible(explosion.getIndirectSourceEntity() != null
                    ? explosion.getIndirectSourceEntity() : explosion.getDirectSourceEntity());
            source = source != null ? source : WildHostileCombatPolicy.actor();
            // An effectively final copy is needed because the removeIf lambda cannot capture the
            // reassigned source.
            Entity immutableSource = source;
            event.getAffectedEntities().removeIf(victim -> WildHostileCombatPolicy.forbidden(
                    immutableSource, victim));
        });
        bus.addListener((EntityJoinLevelEvent event) -> {
            if (!event.getLevel().isClientSide()) rememberSource(event.getEntity());
        });
    }

    /**
     * Living and non-traceable entities are skipped. The owner is used when present; otherwise the
     * actor is used only if no flag was written earlier, so an existing flag is kept. Nothing is
     * written when no source is found or the source is the entity itself.
     */
    public static void rememberSource(Entity entity) {
        if (entity instanceof LivingEntity || !(entity instanceof TraceableEntity traceable)) return;
        Entity source = traceable.getOwner();
        if (source == null && !entity.getPersistentData().contains(ALLIED_SOURCE)) {
            source = WildHostileCombatPolicy.actor();
        }
        if (source != null && source != entity) {
            entity.getPersistentData().putBoolean(
                    ALLIED_SOURCE, WildHostileCombatPolicy.allied(WildHostileCombatPolicy.responsible(source)));
        }
    }
}
