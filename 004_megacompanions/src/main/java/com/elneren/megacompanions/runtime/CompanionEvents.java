/*
 * Routes NeoForge game events into the companion runtime: player lifecycle events (login, logout,
 * clone, respawn, dimension change and the post-tick phase) go straight to CompanionService, while
 * the combat listeners filter hostile-mob targeting and cancel friendly-fire damage and arrow
 * impacts. Friendly fire is resolved by walking from a damage source or arrow along owner links to
 * a ServerPlayer, then asking CompanionFriendlyFireRegistry.protects with the victim owner's UUID
 * and that player. Combat listeners share state through the mob's last-hurt-by field:
 * onLivingDamage records a combat companion as attacker, which later lets onLivingChangeTarget
 * allow retaliation against it. Nothing is wired until register is called.
 */
package com.elneren.megacompanions.runtime;

import com.elneren.megacompanions.api.CompanionFriendlyFireRegistry;
import com.elneren.megacompanions.entity.GnomeEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Consolidated listeners for Companion lifecycle, inventory menus, combat response and spawn policy. */
public final class CompanionEvents {

    private CompanionEvents() {
    }

    /**
     * Each call adds another full set of listeners to the global NeoForge bus, so this must run
     * once during setup or every handler fires repeatedly.
     */
    public static void register() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(CompanionEvents::onLogin);
        bus.addListener(CompanionEvents::onLogout);
        bus.addListener(CompanionEvents::onClone);
        bus.addListener(CompanionEvents::onRespawn);
        bus.addListener(CompanionEvents::onChangedDimension);

        bus.addListener(CompanionEvents::onLivingDeath);
        bus.addListener(CompanionEvents::onLivingChangeTarget);
        // Damage and projectile checks run at HIGHEST priority so friendly-fire cancellation
        // happens ahead of default-priority listeners on the same events.
        bus.addListener(EventPriority.HIGHEST, CompanionEvents::onLivingIncomingDamage);
        bus.addListener(EventPriority.HIGHEST, CompanionEvents::onProjectileImpact);
        bus.addListener(CompanionEvents::onLivingDamage);

        bus.addListener(CompanionEvents::onEntityInteract);
        bus.addListener(CompanionEvents::onEntityJoinLevel);
        bus.addListener(CompanionEvents::onPlayerTick);
    }

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) CompanionService.onLogin(player);
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) CompanionService.onLogout(player);
    }

    private static void onClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer original
                && event.getEntity() instanceof ServerPlayer replacement) {
            CompanionService.onClone(original, replacement);
        }
    }

    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) CompanionService.onRespawn(player);
    }

    private static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) CompanionService.onChangedDimension(player);
    }

    private static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CompanionService.onPlayerDeath(player);
        } else {
            // Every non-player death, companion or not, is handed to onCompanionDeath.
            CompanionService.onCompanionDeath(event.getEntity());
        }
    }

    private static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity target = event.getNewAboutToBeSetTarget();
        // Only hostile mobs (see isHostile) acquiring a non-null target are filtered; clearing a
        // target to null always passes through.
        if (!(event.getEntity() instanceof Mob mob) || !isHostile(mob) || target == null) return;
        // Workpost workers and non-combat companions can never become a hostile mob's target.
        if (SoulWorkpostService.isWorkpostWorker(target) || CompanionService.isNonCombatCompanion(target)) { event.setCanceled(true); return; }
        if (!CompanionService.isCombatCompanion(target)) return;

        // Retaliation means the companion is the entity that last hurt this mob, which
        // onLivingDamage records whenever a combat companion deals positive damage.
        boolean retaliating = mob.getLastHurtByMob() == target;
        // getTarget still holds the previous target at this point, so a mob already chasing a
        // living player keeps that player over a companion.
        boolean playerPriority = mob.getTarget() instanceof Player player && player.isAlive();
        // For example, a zombie hit by a combat companion while it has no target may switch to it;
        // the same zombie already tracking a living player, or a companion that never hurt it, is
        // refused.
        if (!CompanionAggroPolicy.mayTargetCombatCompanion(retaliating, playerPriority)) event.setCanceled(true);
    }

    private static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        // Friendly fire is checked first: damage to an owned gnome traced to a protected player,
        // or any arrow striking an owned entity whose owner's rules cover the arrow's player.
        if (isProtectedGnomeDamage(event.getEntity(), event.getSource())
                || event.getSource().getDirectEntity() instanceof AbstractArrow arrow
                        && isProtectedArrowTarget(event.getEntity(), arrow)) {
            event.setCanceled(true);
            return;
        }
        // Workpost workers also ignore damage whose causing or direct entity is hostile, so a
        // skeleton's arrow is blocked through its shooter as well as a zombie's direct hit.
        if (SoulWorkpostService.isWorkpostWorker(event.getEntity()) && isHostileDamage(event.getSource())) {
            event.setCanceled(true);
        }
    }

    private static void onProjectileImpact(ProjectileImpactEvent event) {
        // Impact checks run on the server only.
        if (event.getProjectile().level().isClientSide()) return;
        // Only arrows that strike an entity are considered; block hits and other projectile types
        // are left alone.
        if (event.getProjectile() instanceof AbstractArrow arrow
                && event.getRayTraceResult() instanceof EntityHitResult hit
                && isProtectedArrowTarget(hit.getEntity(), arrow)) event.setCanceled(true);
    }

    /** Resolves multipart entities to their parent before checking ownership. */
    private static boolean isProtectedArrowTarget(Entity target, AbstractArrow arrow) {
        if (target instanceof PartEntity<?> part) target = part.getParent();
        // The arrow itself starts the owner walk at depth 0, so a player's arrow resolves in one
        // step and an arrow owned by a player's tamed animal in two.
        return target instanceof OwnableEntity owned
                && CompanionFriendlyFireRegistry.protects(owned.getOwnerUUID(), responsiblePlayer(arrow, 0));
    }

    /** Checks whether damage to an owned gnome comes from a player its owner's friendly-fire rules protect it from. */
    private static boolean isProtectedGnomeDamage(LivingEntity target, DamageSource source) {
        // Wild gnomes and every other kind of victim are never protected by this check.
        if (!(target instanceof GnomeEntity gnome) || gnome.getOwnerUUID() == null) return false;

        // The causing entity, such as an arrow's shooter, is tried first; the direct entity is
        // walked only when that yields no player.
        ServerPlayer player = responsiblePlayer(source.getEntity(), 0);
        if (player == null) player = responsiblePlayer(source.getDirectEntity(), 0);
        return CompanionFriendlyFireRegistry.protects(gnome.getOwnerUUID(), player);
    }

    private static ServerPlayer responsiblePlayer(Entity entity, int depth) {
        // Follows owner links from projectiles and tamed animals until a ServerPlayer is reached;
        // the depth cap examines at most four entities, so deep or circular chains end as null, as
        // does any other entity type.
        if (entity == null || depth > 3) return null;
        if (entity instanceof ServerPlayer player) return player;
        if (entity instanceof Projectile projectile) return responsiblePlayer(projectile.getOwner(), depth + 1);
        if (entity instanceof TamableAnimal animal) return responsiblePlayer(animal.getOwner(), depth + 1);
        return null;
    }

    private static void onLivingDamage(LivingDamageEvent.Post event) {
        // Equipment sync runs for every post-damage event on a combat companion, including zero
        // damage, before the hostile-victim checks below can return early.
        if (CompanionService.isCombatCompanion(event.getEntity())) CompanionService.synchronizeEquipmentFromEntity(event.getEntity());
        // From here on only positive damage to a hostile mob caused by a combat companion is acted
        // on.
        if (event.getNewDamage() <= 0.0F || !(event.getEntity() instanceof Mob victim) || !isHostile(victim)) return;
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker) || !CompanionService.isCombatCompanion(attacker)) return;
        // Recording the attacker is what lets mayTargetCombatCompanion see retaliation when this
        // mob later tries to target the companion.
        victim.setLastHurtByMob(attacker);
        // A living current target, such as a player, is kept; the companion becomes the target
        // only when the mob has none or its target is dead.
        if (victim.getTarget() == null || !victim.getTarget().isAlive()) victim.setTarget(attacker);
    }

    private static boolean isHostileDamage(DamageSource source) {
        return isHostile(source.getEntity()) || isHostile(source.getDirectEntity());
    }

    private static boolean isHostile(Entity entity) {
        // An entity counts as hostile if it implements Enemy or is a Mob whose type is in the
        // MONSTER category; null is never hostile.
        return entity instanceof Enemy || entity instanceof Mob mob && mob.getType().getCategory() == MobCategory.MONSTER;
    }

    private static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // When a companion qualifies for both, the inventory menu wins over the equipment menu.
        boolean inventory = CompanionService.isOwnedInventoryCompanion(player, event.getTarget());
        boolean equipment = CompanionService.isOwnedEquipmentCompanion(player, event.getTarget());
        // Interactions with anything that is not one of this player's inventory or equipment
        // companions fall through to other handlers.
        if (!inventory && !equipment) return;
        if (!player.level().isClientSide()) {
            if (inventory) CompanionService.openInventory(player, event.getTarget());
            else CompanionService.openEquipment(player, event.getTarget());
        }
        // Cancelling with SUCCESS consumes the click so the entity's own interaction does not also
        // run.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    private static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Client-side joins and non-companion entities are never blocked.
        if (event.getLevel().isClientSide() || !CompanionService.isCompanion(event.getEntity())) return;
        // A companion entity that is not the canonical runtime instance is refused entry to the
        // level.
        if (!CompanionService.isCanonicalRuntimeCompanion(event.getEntity())) event.setCanceled(true);
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        // The Post phase means companion upkeep runs after the player's own tick.
        if (event.getEntity() instanceof ServerPlayer player) CompanionService.tick(player);
    }
}
