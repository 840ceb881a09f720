/*
 * Immutable, checked form of one boss action-budget JSON object. It holds a quest id, a BossRank,
 * entry weapon and enhancement levels, and a map from entity type id to the Phase for that entity.
 * fromJson validates every field first and throws IllegalArgumentException naming the resource on
 * the first bad value, so a profile it returns holds only in-range values. Each entity type has at
 * most one phase, and each predecessor entity appears in the replaces set of at most one phase.
 * The collections are copied into unmodifiable forms before the record is built.
 */
package com.elneren.megacore.combat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

/** Parsed server-authoritative budgets shared by every phase of one story-boss encounter. */
record BossActionBudgetProfile(
        ResourceLocation id,
        ResourceLocation questId,
        BossRank rank,
        int entryWeaponLevel,
        int entryEnhancementLevel,
        Map<ResourceLocation, BossActionBudgetProfile.Phase> phases
) {
    static BossActionBudgetProfile fromJson(ResourceLocation resourceId, JsonObject json) {
        ResourceLocation questId = parseId(resourceId, "quest", GsonHelper.getAsString(json, "quest"));
        BossRank rank;
        // A bad rank is rethrown with the resource id in the message, and the original exception
        // is kept as the cause.
        try {
            rank = BossRank.fromId(GsonHelper.getAsString(json, "rank"));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Invalid boss rank in " + resourceId, exception);
        }

        // Missing levels default to 1 and 0. The weapon level must lie in 1..20 and the
        // enhancement level in 0..20, so 0 or 21 for the weapon level is rejected.
        int entryWeaponLevel = GsonHelper.getAsInt(json, "entry_weapon_level", 1);
        int entryEnhancementLevel = GsonHelper.getAsInt(json, "entry_enhancement_level", 0);
        if (entryWeaponLevel < 1 || entryWeaponLevel > 20 || entryEnhancementLevel < 0
                || entryEnhancementLevel > 20) {
            throw new IllegalArgumentException("Invalid entry power in " + resourceId);
        }

        Map<ResourceLocation, Phase> phases = new LinkedHashMap<>();
        // Collects predecessors across all phases, so two phases that both replace mod:a fail as
        // ambiguous.
        Set<ResourceLocation> replacedEntities = new LinkedHashSet<>();
        for (JsonElement element : GsonHelper.getAsJsonArray(json, "phases")) {
            JsonObject phaseJson = element.getAsJsonObject();
            // The entity id is parsed before the phase body, so an invalid entity id is reported
            // first.
            ResourceLocation entityType = parseId(resourceId, "entity", GsonHelper.getAsString(phaseJson, "entity"));
            Phase phase = Phase.fromJson(resourceId, phaseJson);
            // A non-null return means this entity type already has a phase; the whole profile is
            // rejected instead of keeping either one.
            if (phases.putIfAbsent(entityType, phase) != null) {
                throw new IllegalArgumentException("Duplicate entity phase " + entityType + " in " + resourceId);
            }
            for (ResourceLocation replaced : phase.replaces()) {
                // A phase for mod:b that lists mod:b in replaces is rejected.
                if (entityType.equals(replaced)) {
                    throw new IllegalArgumentException("Boss phase cannot replace itself " + entityType + " in "
                            + resourceId);
                }
                if (!replacedEntities.add(replaced)) {
                    throw new IllegalArgumentException("Ambiguous replacement predecessor " + replaced + " in "
                            + resourceId);
                }
            }
        }
        // An empty phases array is rejected, so every profile built here has at least one phase.
        if (phases.isEmpty()) {
            throw new IllegalArgumentException("Boss action profile has no phases: " + resourceId);
        }
        // Map.copyOf makes the map unmodifiable but does not keep the LinkedHashMap's insertion
        // order.
        return new BossActionBudgetProfile(resourceId, questId, rank, entryWeaponLevel,
                entryEnhancementLevel, Map.copyOf(phases));
    }

    /**
     * Returns null when the entity type has no phase in this profile.
     */
    Phase phase(ResourceLocation entityType) {
        return phases.get(entityType);
    }

    /**
     * Scans every phase and is true when any of them lists entityType as a predecessor.
     */
    boolean hasConfiguredSuccessor(ResourceLocation entityType) {
        return phases.values().stream().anyMatch(phase -> phase.replaces().contains(entityType));
    }

    /**
     * tryParse returns null for a malformed id, which becomes an exception naming the field and
     * the raw value.
     */
    private static ResourceLocation parseId(ResourceLocation resourceId, String field, String value) {
        ResourceLocation result = ResourceLocation.tryParse(value);
        if (result == null) {
            throw new IllegalArgumentException("Invalid " + field + " in " + resourceId + ": " + value);
        }
        return result;
    }

    /**
     * armorPoints is a boxed Double so that a missing key (null) stays distinct from an explicit
     * 0.0.
     */
    record Phase(
            double maxHealth,
            Double armorPoints,
            double budgetHealth,
            int warriorHits,
            int archerShots,
            int introProtectionTicks,
            Set<ResourceLocation> replaces,
            Set<ResourceLocation> suppressedEffects) {
        static Phase fromJson(ResourceLocation resourceId, JsonObject json) {
            double maxHealth = GsonHelper.getAsDouble(json, "max_health");
            Double armorPoints = json.has("armor_points")
                    ? GsonHelper.getAsDouble(json, "armor_points")
                    : null;
            // budget_health defaults to max_health, which is required and has no default.
            double budgetHealth = GsonHelper.getAsDouble(json, "budget_health", maxHealth);
            int warriorHits = GsonHelper.getAsInt(json, "warrior_hits", 0);
            int archerShots = GsonHelper.getAsInt(json, "archer_shots", 0);
            int introProtectionTicks = GsonHelper.getAsInt(json, "intro_protection_ticks", 0);
            Set<ResourceLocation> replaces = new LinkedHashSet<>();
            if (json.has("replaces")) {
                for (JsonElement element : GsonHelper.getAsJsonArray(json, "replaces")) {
                    ResourceLocation replaced = parseId(resourceId, "replaces", element.getAsString());
                    if (!replaces.add(replaced)) {
                        throw new IllegalArgumentException("Duplicate replacement predecessor " + replaced
                                + " in " + resourceId);
                    }
                }
            }
            // Any of these keys rejects the phase instead of being ignored.
            if (json.has("required_effect") || json.has("required_window_opener")
                    || json.has("required_effect_duration_ticks")) {
                throw new IllegalArgumentException("Required damage windows are not supported in " + resourceId
                        + ": " + json);
            }
            Set<ResourceLocation> suppressedEffects = new LinkedHashSet<>();
            if (json.has("suppressed_effects")) {
                for (JsonElement element : GsonHelper.getAsJsonArray(json, "suppressed_effects")) {
                    ResourceLocation effectId = parseId(resourceId, "suppressed_effects", element.getAsString());
                    if (!suppressedEffects.add(effectId)) {
                        throw new IllegalArgumentException("Duplicate suppressed effect " + effectId + " in "
                                + resourceId);
                    }
                }
            }

            // Rules: max_health must be finite and above 0, and budget_health must lie in (0,
            // max_health]. Armor must be absent or finite and at least 0. Counts must not be
            // negative, and intro ticks must lie in 0..200. A phase with replaces needs at least
            // one intro tick. For example, max_health 200 with budget_health 250 fails.
            if (!Double.isFinite(maxHealth) || maxHealth <= 0.0
                    || !Double.isFinite(budgetHealth) || budgetHealth <= 0.0
                    || budgetHealth > maxHealth
                    || (armorPoints != null && (!Double.isFinite(armorPoints) || armorPoints < 0.0))
                    || warriorHits < 0 || archerShots < 0 || introProtectionTicks < 0
                    || introProtectionTicks > 200
                    || (!replaces.isEmpty() && introProtectionTicks == 0)) {
                throw new IllegalArgumentException("Invalid boss phase in " + resourceId + ": " + json);
            }
            // Set.copyOf makes both sets unmodifiable and drops the insertion order.
            return new Phase(maxHealth, armorPoints, budgetHealth, warriorHits, archerShots,
                    introProtectionTicks, Set.copyOf(replaces), Set.copyOf(suppressedEffects));
        }
    }
}
