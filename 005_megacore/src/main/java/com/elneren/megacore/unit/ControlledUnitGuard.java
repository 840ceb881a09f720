/*
 * Replaces the native target choice of registered controlled mobs on the server with a choice
 * centred on their owner. The priority order is a target the owner recently damaged, then a nearby
 * mob attacking the owner or an allied pet, then the current target, then the nearest eligible
 * mob. tickTargets runs the selection and stops the mob's own running target goals, and
 * filterTarget replaces any target proposed elsewhere with the tracked one. afterAi walks an idle
 * unit back toward its owner. register() must run once to install the spirit wolf controller and
 * the damage and shutdown listeners. Per-mob progress lives in TRACKING and per-player hit intents
 * in INTENTS; both are weak-keyed maps that are emptied when the server stops.
 */
package com.elneren.megacore.unit;

import com.elneren.megacore.archery.SpiritWolfEntity;
import com.elneren.megacore.combat.WildHostileCombatPolicy;
import com.elneren.megacore.skills.SkillTargeting;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class ControlledUnitGuard {
    /**
     * Radius in blocks around the owner within which targets are considered; it is compared
     * against squared distances, so the limit is 25.
     */
    public static final double RADIUS = 5;
    /**
     * A player's hit stays preferred for 100 ticks. A target that shows no progress for 40 ticks
     * is skipped for 60 ticks.
     */
    private static final int INTENT_TICKS = 100, STALL_TICKS = 40, RETRY_TICKS = 60;
    /**
     * controls decides whether a mob of the registered type is governed, owner resolves its owner,
     * and enabled can switch the guard off for that mob.
     */
    private record Controller(Predicate<Mob> controls, Function<Mob,LivingEntity> owner, Predicate<Mob> enabled) {}
    private record Intent(LivingEntity target, long expires) {}
    private static final Map<ResourceLocation, Controller> CONTROLLERS = new ConcurrentHashMap<>();
    private static final Map<Mob, Tracking> TRACKING = new WeakHashMap<>();
    private static final Map<LivingEntity, Intent> INTENTS = new WeakHashMap<>();
    /**
     * Holds the current target and the tick of its last progress, plus the best squared distance
     * and the target health seen at that tick. blocked maps target UUIDs to the tick their block
     * expires.
     */
    private static final class Tracking {
        LivingEntity target;
        long progressed;
        double distance=Double.MAX_VALUE;
        float health;
        final Map<UUID, Long> blocked=new HashMap<>();
    }
    private ControlledUnitGuard() {}
    public static void register() {
        register(ResourceLocation.parse("megacore:spirit_wolf"),
                m -> m instanceof SpiritWolfEntity wolf && wolf.getOwnerUUID()!=null,
                m -> ((SpiritWolfEntity)m).getOwner(), m -> ((SpiritWolfEntity)m).active());
        NeoForge.EVENT_BUS.addListener(ControlledUnitGuard::onDamage);
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> { TRACKING.clear(); INTENTS.clear(); });
    }
    public static void register(ResourceLocation type, Predicate<Mob> controls,
                                Function<Mob,LivingEntity> owner, Predicate<Mob> enabled) {
        // A second registration for the same entity type throws, so calling register() twice
        // fails.
        if (CONTROLLERS.putIfAbsent(type, new Controller(controls, owner, enabled))!=null) {
            throw new IllegalStateException("Duplicate controlled guard type: "+type);
        }
    }
    private static Controller controller(Mob mob) {
        // On the client this returns null, so tickTargets returns false, filterTarget passes the
        // proposal through and afterAi does nothing.
        if (mob.level().isClientSide) return null;
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        Controller controller = CONTROLLERS.get(type);
        return controller != null && controller.controls.test(mob) ? controller : null;
    }
    private static LivingEntity owner(Mob mob, Controller controller) {
        LivingEntity owner = controller.owner.apply(mob);
        // The owner counts only if it is alive, in the mob's level and not spectating, the unit is
        // enabled and nothing rides the mob; otherwise the unit gets no target.
        return owner != null && owner.isAlive() && owner.level()==mob.level()
                && !owner.isSpectator() && controller.enabled.test(mob) && !mob.isVehicle() ? owner : null;
    }
    private static void onDamage(LivingDamageEvent.Post event) {
        // The negated comparison also rejects NaN damage. Only hits whose source entity is a
        // server player are recorded.
        if (!(event.getNewDamage()>0) || !(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        if (WildHostileCombatPolicy.wildHostile(event.getEntity())) {
            // A later hit by the same player overwrites the earlier intent.
            INTENTS.put(player, new Intent(event.getEntity(), player.level().getGameTime()+INTENT_TICKS));
        }
    }
    public static boolean tickTargets(Mob mob, GoalSelector nativeTargets) {
        Controller controller=controller(mob);
        if (controller==null) return false;
        Tracking state=TRACKING.computeIfAbsent(mob, ignored -> new Tracking());
        // toList copies the running goals first, so stopping them does not disturb the stream.
        // This runs every tick so native goals never keep a target.
        nativeTargets.getAvailableGoals().stream().filter(WrappedGoal::isRunning).toList().forEach(WrappedGoal::stop);
        LivingEntity owner=owner(mob, controller);
        long now=mob.level().getGameTime();
        // Drops blocks whose expiry tick has passed.
        state.blocked.values().removeIf(until -> until<=now);
        LivingEntity next=owner==null ? null : select(mob, owner, state, now);
        // A new target (or none) resets the progress baseline and stops the old path.
        if (next!=state.target) {
            state.target=next;
            state.progressed=now;
            state.distance=next==null ? Double.MAX_VALUE : mob.distanceToSqr(next);
            state.health=next==null ? 0 : next.getHealth();
            mob.getNavigation().stop();
        }
        // Set every tick, so a null choice also clears the mob's target and aggression.
        mob.setTarget(next);
        mob.setAggressive(next!=null);
        return true;
    }
    private static LivingEntity select(Mob mob, LivingEntity owner, Tracking state, long now) {
        LivingEntity current=state.target;
        if (eligible(mob, owner, current)) {
            double distance=mob.distanceToSqr(current);
            // For example, widths 0.6 and 0.6 give 1.2, so the reach is raised to 2, and any
            // squared distance up to 4 counts as progress.
            double reach=Math.max(2, mob.getBbWidth()+current.getBbWidth());
            // Progress means being within reach, closing the squared distance by more than 0.25,
            // or the target losing health.
            if (distance<=reach*reach || distance<state.distance-0.25 || current.getHealth()<state.health) {
                state.progressed=now;
                state.distance=distance;
                state.health=current.getHealth();
            } else if (now-state.progressed>=STALL_TICKS) {
                state.blocked.put(current.getUUID(), now+RETRY_TICKS);
            }
        }
        Predicate<LivingEntity> valid=target -> eligible(mob, owner, target)
                && !state.blocked.containsKey(target.getUUID());
        Intent intent=INTENTS.get(owner);
        LivingEntity preferred=intent!=null && intent.expires>=now ? intent.target : null;
        // Fallback to the owner's last hurt mob within 100 ticks. The tickCount check ignores a
        // timestamp ahead of the owner's own tick count.
        if (preferred==null && owner.getLastHurtMobTimestamp()>0
                && owner.tickCount>=owner.getLastHurtMobTimestamp()
                && owner.tickCount-owner.getLastHurtMobTimestamp()<=INTENT_TICKS) {
            preferred=owner.getLastHurtMob();
        }
        if (valid.test(preferred)) return preferred;
        List<LivingEntity> candidates=mob.level().getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().inflate(RADIUS), valid);
        // A current target that still threatens the owner is kept ahead of other threats, which
        // avoids flipping between attackers.
        if (valid.test(current) && threatens(current, owner)) return current;
        LivingEntity threat=candidates.stream().filter(target -> threatens(target, owner))
                .min(Comparator.comparingDouble(owner::distanceToSqr)).orElse(null);
        if (threat!=null) return threat;
        if (valid.test(current)) return current;
        // With no threat, the current target is kept; otherwise the mob nearest to the owner is
        // chosen, or null if none is valid.
        return candidates.stream().min(Comparator.comparingDouble(owner::distanceToSqr)).orElse(null);
    }
    /**
     * True when the target is a mob aiming at the owner, or at an owned entity that
     * WildHostileCombatPolicy treats as allied.
     */
    private static boolean threatens(LivingEntity target, LivingEntity owner) {
        return target instanceof Mob mob && (mob.getTarget()==owner || mob.getTarget() instanceof OwnableEntity pet
                && pet.getOwnerUUID()!=null && WildHostileCombatPolicy.allied(mob.getTarget()));
    }
    /**
     * Every condition must hold: the target is within 5 blocks of the owner (not of the unit),
     * harmful per SkillTargeting, not allied to the owner, wild hostile, and visible to the unit.
     */
    public static boolean eligible(Mob mob, LivingEntity owner, LivingEntity target) {
        return target!=null && owner!=null && target!=mob && owner.isAlive()
                && withinRadius(owner.distanceToSqr(target)) && SkillTargeting.harmful(owner, target, true)
                && !target.isAlliedTo(owner) && WildHostileCombatPolicy.wildHostile(target)
                && mob.hasLineOfSight(target);
    }
    public static boolean withinRadius(double distanceSquared) {
        // NaN, infinite and negative inputs are rejected; for example, 24.0 passes and 25.1 fails.
        return Double.isFinite(distanceSquared) && distanceSquared>=0
                && distanceSquared<=RADIUS*RADIUS;
    }
    public static LivingEntity filterTarget(Mob mob, LivingEntity proposed) {
        Controller controller=controller(mob);
        if (controller==null) return proposed;
        LivingEntity owner=owner(mob, controller);
        Tracking state=TRACKING.get(mob);
        // Any proposal is discarded: the result is the tracked target while it stays eligible, and
        // null otherwise.
        return state!=null && owner!=null && eligible(mob, owner, state.target) ? state.target : null;
    }
    public static void afterAi(Mob mob) {
        Controller controller=controller(mob);
        if (controller==null || mob.getTarget()!=null) return;
        LivingEntity owner=owner(mob, controller);
        // Only while idle and more than 3 blocks (9 squared) away, re-pathing every 10th tick at
        // speed 1.15.
        if (owner!=null && mob.distanceToSqr(owner)>9 && mob.tickCount%10==0) {
            mob.getNavigation().moveTo(owner, 1.15);
        }
    }
}
