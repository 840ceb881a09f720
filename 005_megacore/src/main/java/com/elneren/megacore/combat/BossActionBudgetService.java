/*
 * Sizes quest-owned boss phases and rescales archers' full-draw arrows against them. When a living
 * entity joins, it either gets the phase for its entity type from its owning quest's profile, or
 * first takes over ownership from a predecessor type that some profile phase replaces, and is then
 * sized. Applying rewrites max health, optional armour and rank, stores a marker so repeated calls
 * are skipped, and starts the introduction window only on the first application. Arrows are marked
 * when shot; at damage time a qualifying crit arrow has its damage replaced, and its damage source
 * is remembered per thread until clearNormalizedArrow drops it.
 */
package com.elneren.megacore.combat;

import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.classes.PlayerClass;
import com.elneren.megacore.enhancement.EnhancementRules;
import com.elneren.megacore.quest.QuestTargetingService;
import com.elneren.megacore.skills.ArcherSkillService;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.DoubleConsumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;

/** Applies boss health, armour and full-draw arrow budgets from quest profiles. */
public final class BossActionBudgetService {
    /**
     * Holds the marker of the last applied profile; a blank value means no profile was ever
     * applied, which selects the full-health and introduction branches.
     */
    private static final String APPLIED_PROFILE_KEY = "MegaCoreBossActionProfile";
    /**
     * Lets an arrow qualify for normalisation even when the weapon found at damage time is not an
     * archer bow.
     */
    private static final String ELIGIBLE_ARROW_KEY = "MegaCoreBossBudgetFullDrawArrow";
    /**
     * Part of the marker, so raising it makes every stored marker differ and each boss is sized
     * again on its next application.
     */
    private static final int PROFILE_SCHEMA = 2;
    /**
     * Identity-based, so damage sources match by reference and not by equals; each thread has its
     * own set.
     */
    private static final ThreadLocal<Set<DamageSource>> NORMALIZED_SOURCES =
            ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

    private BossActionBudgetService() {}

    /** Linear enhancement curve assumed for the entry hit of a profile. */
    public static double referenceEnhancementMultiplier(int level) {
        // Example: level 10, if clampLevel keeps it, gives 1.0 + 10 * 0.015 = 1.15.
        return (1.0 + EnhancementRules.clampLevel(level) * 0.015);
    }

    /**
     * False when the quest has no profile or the profile has no phase for this entity's type.
     */
    public static boolean hasPhase(ResourceLocation questId, LivingEntity entity) {
        return phase(BossActionBudgetRepository.find(questId).orElse(null), entity) != null;
    }

    public static boolean hasConfiguredSuccessor(ResourceLocation questId, ResourceLocation entityType) {
        BossActionBudgetProfile profile = BossActionBudgetRepository.find(questId).orElse(null);
        return profile != null && profile.hasConfiguredSuccessor(entityType);
    }

    /** Applies the owned profile, or inherits quest ownership from a nearby replaced predecessor phase. */
    public static void applyOnEntityJoin(LivingEntity entity) {
        ResourceLocation entityType = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Entities that already have an owning quest skip the predecessor search.
        if (QuestTargetingService.ownedQuestId(entity) != null) {
            applyToOwnedBoss(entity);
            return;
        }

        for (BossActionBudgetProfile profile : BossActionBudgetRepository.all()) {
            BossActionBudgetProfile.Phase joinedPhase = profile.phase(entityType);
            // Only phases that list predecessor types can inherit ownership; others are skipped.
            if (joinedPhase == null || joinedPhase.replaces().isEmpty()) continue;
            // A successful native claim ends the join here without sizing the entity in this
            // method.
            if (QuestTargetingService.claimNativeReplacementQuestBoss(
                    profile.questId(), joinedPhase.replaces(), entity)) {
                return;
            }

            // Predecessors are searched in the joining entity's box grown by 4 blocks, excluding
            // the entity itself, and must be of a replaced type and owned by the same quest.
            List<LivingEntity> candidates = entity.level().getEntitiesOfClass(
                    LivingEntity.class,
                    entity.getBoundingBox().inflate(4.0),
                    candidate -> candidate != entity
                            && joinedPhase.replaces().contains(BuiltInRegistries.ENTITY_TYPE.getKey(candidate.getType()))
                            && profile.questId().equals(QuestTargetingService.ownedQuestId(candidate)));
            for (LivingEntity previous : candidates) {
                // The first candidate whose ownership transfer succeeds wins; a failed transfer
                // moves on to the next candidate.
                if (!QuestTargetingService.inheritOwnedQuestBoss(previous, entity)) {
                    continue;
                }
                applyToOwnedBoss(entity);
                return;
            }
        }
    }


    /** Marks a critical arrow shot by an archer holding an archer bow as budget-eligible. */
    public static void markEligibleArrow(AbstractArrow arrow) {
        // Arrows whose owner is not a server player are never marked.
        if (!(arrow.getOwner() instanceof ServerPlayer owner)) return;
        if (ClassService.combatSchool(owner) != PlayerClass.ARCHER
                || !arrow.isCritArrow()) return;
        // An archer bow in either hand is enough.
        if (ArcherSkillService.isArcherBow(owner.getMainHandItem())
                || ArcherSkillService.isArcherBow(owner.getOffhandItem())) {
            arrow.getPersistentData().putBoolean(ELIGIBLE_ARROW_KEY, true);
        }
    }


    private static BossActionBudgetProfile.Phase ownedPhase(LivingEntity target) {
        return phase(ownedProfile(target), target);
    }

    private static BossActionBudgetProfile ownedProfile(LivingEntity target) {
        ResourceLocation questId = QuestTargetingService.ownedQuestId(target);
        return questId == null ? null : BossActionBudgetRepository.find(questId).orElse(null);
    }

    /**
     * Looks the phase up through the entity's owning quest; does nothing when the entity is
     * unowned or its type has no phase.
     */
    static void suppressConfiguredEffects(LivingEntity target) {
        BossActionBudgetProfile.Phase phase = ownedPhase(target);
        if (phase != null) suppressConfiguredEffects(target, phase);
    }

    private static void suppressConfiguredEffects(LivingEntity target, BossActionBudgetProfile.Phase phase) {
        for (ResourceLocation effectId : phase.suppressedEffects()) {
            // Effect ids missing from the registry are skipped because getHolder yields empty.
            BuiltInRegistries.MOB_EFFECT.getHolder(effectId).ifPresent(target::removeEffect);
        }
    }

    public static void applyToOwnedBoss(LivingEntity entity) {
        // Runs only on the server side.
        if (!(entity.level() instanceof ServerLevel)) return;
        ResourceLocation questId = QuestTargetingService.ownedQuestId(entity);
        if (questId == null) return;
        BossActionBudgetProfile profile = BossActionBudgetRepository.find(questId).orElse(null);
        BossActionBudgetProfile.Phase phase = phase(profile, entity);
        // A null profile also yields a null phase, so the profile is non-null past this check.
        if (phase == null) return;
        suppressConfiguredEffects(entity, phase);

        // Any change of profile id, schema, entity type, rank or phase max health gives a new
        // marker and triggers a new application.
        String marker = profile.id() + ":" + PROFILE_SCHEMA + ':' + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())
                + ':' + profile.rank() + ':' + phase.maxHealth();
        String previousMarker = entity.getPersistentData().getString(APPLIED_PROFILE_KEY);
        // An unchanged marker means this exact phase was already applied, so repeated calls change
        // nothing further.
        if (marker.equals(previousMarker)) return;

        // Old max and current health are read before the attribute changes so the health ratio can
        // be carried over.
        float oldMax = entity.getMaxHealth();
        float oldHealth = entity.getHealth();
        AttributeInstance maxHealth = entity.getAttribute(Attributes.MAX_HEALTH);
        // Without a max-health attribute the marker is not written, so a later call tries again.
        if (maxHealth == null) return;
        maxHealth.setBaseValue(phase.maxHealth());
        if (phase.armorPoints() != null) {
            AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);
            if (armor != null) armor.setBaseValue(phase.armorPoints());
        }
        BossRankService.assign(entity, profile.rank());
        // Full health only when this is the first application and the phase replaces a
        // predecessor; otherwise the ratio is kept.
        entity.setHealth(profiledHealth(oldMax, oldHealth, entity.getMaxHealth(),
                previousMarker.isBlank() && !phase.replaces().isEmpty()));
        entity.getPersistentData().putString(APPLIED_PROFILE_KEY, marker);
        // Re-applications after a marker change do not restart the introduction window.
        if (previousMarker.isBlank()) {
            BossPhaseIntroductionService.begin(entity, phase.introProtectionTicks());
        }
    }

    /** A fresh replacement enters at full health; otherwise the health ratio is preserved. */
    static float profiledHealth(float oldMaxHealth, float oldHealth, float newMaxHealth,
                                boolean freshReplacement) {
        // A non-finite new maximum becomes 1, and any maximum is at least 1.
        float maximum = Float.isFinite(newMaxHealth) ? Math.max(1.0F, newMaxHealth) : 1.0F;
        if (freshReplacement) return maximum;
        // Example: 50 of 100 health moved to a new maximum of 400 gives 200; a zero old maximum or
        // non-finite health counts as full.
        double healthRatio = oldMaxHealth > 0.0F && Float.isFinite(oldHealth)
                ? oldHealth / oldMaxHealth : 1.0;
        // The result is clamped to the range 1 to the new maximum.
        return (float) Math.min(maximum, Math.max(1.0, maximum * healthRatio));
    }

    /** Replaces a full-draw arrow's damage with the raw amount that spends one share of the phase's archer shot budget. */
    static void normalizeFullDrawArrow(LivingEntity target, DamageSource source,
                                       AbstractArrow arrow, ServerPlayer attacker,
                                       float incomingDamage, DoubleConsumer amountSetter) {
        // Non-finite, zero or negative damage and non-crit arrows keep their original amount.
        if (!Float.isFinite(incomingDamage) || incomingDamage <= 0.0F
                || !arrow.isCritArrow()) return;
        ResourceLocation questId = QuestTargetingService.ownedQuestId(target);
        BossActionBudgetProfile profile = questId == null ? null
                : BossActionBudgetRepository.find(questId).orElse(null);
        BossActionBudgetProfile.Phase phase = phase(profile, target);
        // A phase without a positive archer shot count leaves arrow damage alone.
        if (phase == null || phase.archerShots() <= 0) return;

        ItemStack weapon = source.getWeaponItem();
        // Falls back to the attacker's main-hand item when the source carries no weapon.
        if (weapon == null || weapon.isEmpty()) weapon = attacker.getMainHandItem();
        if (!ArcherSkillService.isArcherBow(weapon)
                && !arrow.getPersistentData().getBoolean(ELIGIBLE_ARROW_KEY)) return;

        // Armour percent 25 gives a multiplier of 0.75; the divisor below is floored at 0.05 so
        // heavy armour cannot blow up the result.
        double armorMultiplier = 1.0 - SimpleArmorRules.armorPercent(target) / 100.0;
        double entryPower = referenceWeaponMultiplier(profile.entryWeaponLevel())
                * referenceEnhancementMultiplier(profile.entryEnhancementLevel());
        // Example: budget 600 over 20 shots at 25 percent armour gives 600 / 20 / 0.75 = 40,
        // further divided by the entry power (1.0 at weapon level 1 and an enhancement level that
        // clamps to 0).
        double normalizedRaw = phase.budgetHealth() / phase.archerShots()
                / Math.max(0.05, armorMultiplier) / entryPower;
        amountSetter.accept(normalizedRaw);
        // Recorded after the amount is set so isNormalizedArrow can recognise this source on the
        // same thread until it is cleared.
        NORMALIZED_SOURCES.get().add(source);
    }

    public static double referenceWeaponMultiplier(int legacyEntryLevel) {
        // Level is clamped to 1 through 20: level 1 gives 1.0 and level 20 gives 1.38.
        return 1.0 + (Math.clamp(legacyEntryLevel, 1, 20) - 1) * 0.02;
    }

    public static boolean isNormalizedArrow(DamageSource source) {
        return NORMALIZED_SOURCES.get().contains(source);
    }

    static void clearNormalizedArrow(DamageSource source) {
        Set<DamageSource> sources = NORMALIZED_SOURCES.get();
        sources.remove(source);
        // Drops the thread-local once empty so the thread keeps no empty set.
        if (sources.isEmpty()) NORMALIZED_SOURCES.remove();
    }

    private static BossActionBudgetProfile.Phase phase(BossActionBudgetProfile profile, LivingEntity entity) {
        return profile == null ? null : profile.phase(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }
}
