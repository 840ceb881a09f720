/*
 * One incoming-damage listener runs two passes in order: the defending player's damage reduction,
 * then the attacking player's bonuses, so a hit between two players gets both. Defense adds a
 * class-specific extra to the talent reduction and clamps the total to the shared maximum. Offense
 * finds the attacker, filters out damage that should not be boosted, then multiplies in capped
 * percentage bonuses, the skill-rank bonus, active buffs and a possible critical hit. Each step
 * scales whatever amount the step before it left.
 */
package com.elneren.megacore.skills;

import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.classes.PlayerClass;
import com.elneren.megacore.combat.BossActionBudgetService;
import com.elneren.megacore.combat.CriticalHitService;
import com.elneren.megacore.trophy.ActiveTrophyDamageContext;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.world.damagesource.EpicFightDamageSource;

/** Applies server-authoritative class talent effects to player combat events. */
public final class ClassTalentCombatEvents {
    private ClassTalentCombatEvents() {
    }

    public static void register() {
        final IEventBus eventBus = NeoForge.EVENT_BUS;
        eventBus.addListener(ClassTalentCombatEvents::onIncomingDamage);
    }

    private static void onIncomingDamage(final LivingIncomingDamageEvent event) {
        // Both passes read and rewrite the same event amount, so the offense pass works on the
        // amount already reduced by the defense pass.
        applyPlayerDefense(event);
        applyPlayerOffense(event);
    }

    private static void applyPlayerDefense(final LivingIncomingDamageEvent event) {
        // Only a server-side player hit by damage whose source entity is living is reduced;
        // environmental damage is not.
        if (!(event.getEntity() instanceof final ServerPlayer defender)
                || !(event.getEntity().level() instanceof ServerLevel)
                || !(event.getSource().getEntity() instanceof LivingEntity)) {
            return;
        }

        int reductionPercent = ClassTalentService.combatStats(defender).damageReductionPercent();
        final PlayerClass defensiveSchool = ClassService.getPlayerClass(defender);
        if (defensiveSchool == PlayerClass.ROGUE) {
            reductionPercent += RogueSkillService.temporaryGuardPercent(defender);
        } else if (defensiveSchool == PlayerClass.ARCHER
                && defender.isUsingItem()
                && (defender.getUseItem().getItem() instanceof BowItem
                || defender.getUseItem().getItem() instanceof CrossbowItem)) {
            reductionPercent += ClassTalentService.talentBonus(defender, ClassTalentStat.RANGED_GUARD);
        }
        // The extras stack before the clamp; for example, 20 + 10 = 30 percent turns 10 damage
        // into 7, if 30 does not exceed the maximum.
        reductionPercent = Math.clamp(reductionPercent, 0, ClassTalentService.MAX_DAMAGE_REDUCTION_PERCENT);
        if (reductionPercent > 0) {
            event.setAmount(event.getAmount() * (1.0F - reductionPercent / 100.0F));
        }
    }

    private static void applyPlayerOffense(final LivingIncomingDamageEvent event) {
        // An archer projectile's owner is used first; otherwise the player who is the source
        // entity of the damage.
        ServerPlayer attacker = ArchersCampaignService.resolveArcherAttacker(event.getSource());
        if (attacker == null && event.getSource().getEntity() instanceof final ServerPlayer directPlayer) {
            attacker = directPlayer;
        }
        final ResourceLocation damageTypeSkillId = attacker == null
                ? null
                : ArchersCampaignService.managedSkillDamageId(attacker, event.getSource());
        // Since && binds tighter than ||, this is true when the damage maps to a managed archer
        // skill, or when the attacker owns the reference techniques and the direct entity is an
        // arrow.
        final boolean archersReferenceProjectile = attacker != null && damageTypeSkillId != null
                || attacker != null
                && ArchersReferenceIntegration.ownsTechniques(attacker)
                && event.getSource().getDirectEntity() instanceof AbstractArrow;
        final boolean warriorWhirlwind = ClassSkillIds.STEEL_WHIRLWIND.equals(
                ClassSkillDamageContext.activeSkillId());
        // With && binding tighter than ||, this exits for trophy damage, a client level, no
        // attacker or thorns. It also exits for indirect-magic or indirect non-arrow damage,
        // unless a managed skill or the whirlwind is active.
        if (ActiveTrophyDamageContext.isActiveFor(event.getSource())
                || !(event.getEntity().level() instanceof ServerLevel)
                || !(attacker != null)
                || event.getSource().is(DamageTypes.THORNS)
                || event.getSource().is(DamageTypes.INDIRECT_MAGIC)
                && damageTypeSkillId == null
                && !warriorWhirlwind
                || !event.getSource().isDirect()
                && !(event.getSource().getDirectEntity() instanceof AbstractArrow)
                && damageTypeSkillId == null
                && !warriorWhirlwind) {
            return;
        }

        // Reference projectiles are treated as archer damage whatever the attacker's combat school
        // is.
        final PlayerClass attackerId = archersReferenceProjectile
                ? PlayerClass.ARCHER
                : ClassService.combatSchool(attacker);
        final ClassCombatStats stats = ClassTalentService.combatStats(attacker, attackerId);
        final boolean lastStandShot = BossActionBudgetService.isNormalizedArrow(event.getSource());
        // Such projectiles, unless they are normalized arrows, get neither the weapon bonus nor
        // the projectile bonus.
        final boolean referenceMainOfResonance = archersReferenceProjectile && !lastStandShot;
        int bonusPercent = referenceMainOfResonance
                ? 0
                : stats.weaponDamageBonusPercent();
        final boolean projectile = event.getSource().getDirectEntity() instanceof AbstractArrow
                || damageTypeSkillId != null;
        // If the projectile bonus does not apply, including excluded reference projectiles, a
        // rogue hitting from behind gets the backstab bonus instead.
        if (projectile && (!referenceMainOfResonance || lastStandShot)) {
            bonusPercent += ClassTalentService.talentBonus(attacker, ClassTalentStat.PROJECTILE_DAMAGE, attackerId);
        } else if (ClassService.getPlayerClass(attacker) == PlayerClass.ROGUE && isBehind(attacker, event.getEntity())) {
            bonusPercent += ClassTalentService.talentBonus(attacker, ClassTalentStat.BACKSTAB_DAMAGE, attackerId);
        }
        // For example, a target with max health 20 qualifies at 8 health or less.
        if (event.getEntity().getHealth() <= event.getEntity().getMaxHealth() * 0.4F) {
            bonusPercent += ClassTalentService.talentBonus(attacker, ClassTalentStat.WOUNDED_DAMAGE, attackerId);
        }
        final var classSkillDamageId = classSkillDamageId(attacker, event);
        // This phase-3 bleeding bonus is a separate ×1.20 applied before, and outside, the 40
        // percent cap.
        if (ClassSkillIds.BLADE_DANCE.equals(classSkillDamageId)
                && RogueSkillService.bladeDancePhase(event.getSource()) == 3
                && BleedingService.bleedingRemainingTicks(event.getEntity()) > 0) {
            event.setAmount(event.getAmount() * 1.20F);
        }
        if (classSkillDamageId != null) {
            bonusPercent += ClassTalentService.talentBonus(attacker, ClassTalentStat.CLASS_SKILL_DAMAGE, attackerId);
        }

        // Percentage bonuses are summed and then clamped; for example, 25 + 10 + 15 = 50 becomes
        // 40, turning 10 damage into 14.
        bonusPercent = Math.clamp(bonusPercent, 0, 40);
        if (bonusPercent > 0) {
            event.setAmount(event.getAmount() * (1.0F + bonusPercent / 100.0F));
        }

        // The rank bonus is applied after the cap and compounds; for example, 10 × 1.4 × 1.1 =
        // 15.4.
        final int activeRankBonusPercent = classSkillDamageId == null
                ? 0
                : ClassSkillService.activeRankDamageBonusPercent(attacker, classSkillDamageId);
        if (activeRankBonusPercent > 0) {
            event.setAmount(event.getAmount() * (1.0F + activeRankBonusPercent / 100.0F));
        }

        final float buffMultiplier = ActiveSkillEffects.buffMultiplier(attacker, projectile);
        event.setAmount(event.getAmount() * buffMultiplier);
        // No critical roll happens while native skill damage is in context. A critical hit is
        // recorded with CriticalHitService after the amount is raised.
        if (NativeSkillDamageContext.current() != null
                || !SkillCombatRules.critical(
                attacker.getRandom().nextFloat(), stats.criticalChancePercent(), buffMultiplier)) {
            return;
        }
        event.setAmount(SkillCombatRules.criticalDamage(event.getAmount(), stats.criticalDamagePercent()));
        CriticalHitService.markApplied(event.getSource(), event.getEntity());
    }

    /**
     * Uses the horizontal direction from target to attacker and the target's facing, (-sin yaw,
     * cos yaw). A dot product below -0.5 means the attacker is within 60 degrees of straight
     * behind. Positions closer than 0.001 count as not behind, which avoids dividing by zero.
     */
    private static boolean isBehind(final ServerPlayer attacker, final LivingEntity target) {
        double dx = attacker.getX() - target.getX();
        double dz = attacker.getZ() - target.getZ();
        final double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 0.001D) {
            return false;
        }
        dx /= length;
        dz /= length;

        final double yaw = Math.toRadians(target.getYRot());
        final double facingX = -Math.sin(yaw);
        final double facingZ = Math.cos(yaw);
        return facingX * dx + facingZ * dz < -0.5D;
    }

    /**
     * Checks in order: the explicit skill context, a managed archer skill, then native whirlwind
     * damage. Last, for rogue Epic Fight sources only, the dual-dash animation gives Crimson Dash
     * and any positive blade-dance phase gives Blade Dance.
     */
    private static ResourceLocation classSkillDamageId(
            final ServerPlayer attacker,
            final LivingIncomingDamageEvent event) {
        final var contextual = ClassSkillDamageContext.activeSkillId();
        if (contextual != null) {
            return contextual;
        }

        final var archersSkill = ArchersCampaignService.managedSkillDamageId(attacker, event.getSource());
        if (archersSkill != null) {
            return archersSkill;
        }
        if (WarriorSpellEngineService.isNativeWhirlwindDamage(attacker, event.getSource())) {
            return ClassSkillIds.STEEL_WHIRLWIND;
        }

        if (!(event.getSource() instanceof final EpicFightDamageSource nativeSource)
                || ClassService.combatSchool(attacker) != PlayerClass.ROGUE) {
            return null;
        }
        if (Animations.DAGGER_DUAL_DASH.equals(nativeSource.getAnimation())) {
            return ClassSkillIds.CRIMSON_DASH;
        }
        return RogueSkillService.bladeDancePhase(event.getSource()) > 0 ? ClassSkillIds.BLADE_DANCE : null;
    }
}
