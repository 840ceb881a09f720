/*
 * Limits residents accepted by `MineResidentBinding.isManaged` to fighting players. `register`
 * adds them to `WildHostileCombatPolicy` as a hostile family and hooks two highest-priority
 * listeners. One listener blocks target changes toward anything but an attackable player; the
 * other cancels damage from a managed source to any non-player. `enforcePlayerOnlyAggression`
 * applies the same rule to a mob's existing target and combat memory.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.combat.CreativeAggroService;
import com.elneren.megacore.combat.WildHostileCombatPolicy;

import javax.annotation.Nullable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class MineResidentFactionPolicy {
    private MineResidentFactionPolicy() {
    }

    public static void register() {
        WildHostileCombatPolicy.registerHostileFamily(MineResidentBinding::isManaged);
        final IEventBus eventBus = NeoForge.EVENT_BUS;
        // The false flag keeps already cancelled events from reaching these listeners.
        eventBus.addListener(EventPriority.HIGHEST, false, MineResidentFactionPolicy::onLivingChangeTarget);
        eventBus.addListener(EventPriority.HIGHEST, false, MineResidentFactionPolicy::onLivingIncomingDamage);
    }

    private static void onLivingChangeTarget(final LivingChangeTargetEvent event) {
        if (!MineResidentBinding.isManaged(event.getEntity())) {
            return;
        }
        final LivingEntity proposed = event.getNewAboutToBeSetTarget();
        // A null proposal, which clears the target, passes; only non-null targets other than
        // attackable players are blocked.
        if (proposed != null && !isAttackablePlayer(proposed)) {
            event.setCanceled(true);
        }
    }

    private static void onLivingIncomingDamage(final LivingIncomingDamageEvent event) {
        // Players still take damage, while any other victim, including another managed resident,
        // is spared when the source traces back to a managed entity.
        if (!(event.getEntity() instanceof Player) && isManagedSource(event.getSource())) {
            event.setCanceled(true);
        }
    }

    public static void enforcePlayerOnlyAggression(final Mob mob) {
        boolean clearedTarget = false;
        if (mob.getTarget() != null && !isAttackablePlayer(mob.getTarget())) {
            mob.setTarget(null);
            clearedTarget = true;
        }
        if (mob.getLastHurtByMob() != null && !isAttackablePlayer(mob.getLastHurtByMob())) {
            mob.setLastHurtByMob(null);
        }
        if (mob.getLastHurtMob() != null && !isAttackablePlayer(mob.getLastHurtMob())) {
            mob.setLastHurtMob(null);
        }
        // Navigation and the aggressive flag are reset only when the target was dropped; clearing
        // stale hurt memory alone leaves movement as it was.
        if (clearedTarget) {
            mob.getNavigation().stop();
            mob.setAggressive(false);
        }
    }

    static boolean isAttackablePlayer(final LivingEntity entity) {
        return entity instanceof Player player
                && player.isAlive()
                && (!player.isCreative() || CreativeAggroService.isCombatTestPlayer(player))
                && !player.isSpectator();
    }

    private static boolean isManagedSource(final DamageSource source) {
        return resolvesToManaged(source.getEntity()) || resolvesToManaged(source.getDirectEntity());
    }

    // Follows projectile and owner links for at most four hops.
    private static boolean resolvesToManaged(@Nullable final Entity entity) {
        Entity candidate = entity;
        for (int depth = 0; depth < 4 && candidate != null; depth++) {
            if (MineResidentBinding.isManaged(candidate)) {
                return true;
            }
            // Example: an arrow owned by a managed resident fails the check at depth 0, moves to
            // its owner, and returns true at depth 1.
            if (candidate instanceof Projectile projectile && projectile.getOwner() != null) {
                candidate = projectile.getOwner();
                continue;
            }
            // A candidate that is neither an owned projectile nor an owned ownable entity ends the
            // chain as unmanaged.
            if (!(candidate instanceof OwnableEntity ownable) || ownable.getOwner() == null) {
                return false;
            }
            candidate = ownable.getOwner();
        }
        return false;
    }
}
