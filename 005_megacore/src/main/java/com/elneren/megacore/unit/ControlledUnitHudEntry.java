/*
 * Immutable row of controlled-unit HUD data that clamps most values into range instead of
 * rejecting them. It throws only for a null id or status and for blank name or role keys. The
 * overloaded constructors fill defaults for presentation, progress and mana. fromEntity reads a
 * live entity relative to the viewer, while recovering and unavailable describe units with no live
 * entity. withMana and withPresentation return modified copies.
 */
package com.elneren.megacore.unit;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * stableId identifies the unit across updates, and the registry keeps the first entry per id.
 * runtimeEntityId and distanceBlocks use -1 when no live entity is reachable. The registry shows
 * lower priority values first.
 */
public record ControlledUnitHudEntry(UUID stableId, int runtimeEntityId,
                                     String nameKey, String roleKey,
                                     float health, float maxHealth,
                                     int distanceBlocks,
                                     ControlledUnitHudStatus status,
                                     int statusSeconds,
                                     Optional<ControlledUnitHudProgress> progress,
                                     ControlledUnitHudPresentation presentation,
                                     int priority,
                                     Optional<UnitMana> mana) {
    /**
     * Distance sentinel meaning the unit is not in the viewer's dimension.
     */
    public static final int DIFFERENT_DIMENSION = -1;
    public static final int NO_RUNTIME_ENTITY = -1;

    public ControlledUnitHudEntry {
        Objects.requireNonNull(stableId, "stableId");
        // Any id below -1 collapses to the sentinel; for example, -5 becomes -1.
        runtimeEntityId = Math.max(NO_RUNTIME_ENTITY, runtimeEntityId);
        nameKey = requireKey(nameKey, "nameKey");
        roleKey = requireKey(roleKey, "roleKey");
        // NaN or infinite health becomes 0 and negative health becomes 0. Health is not capped at
        // maxHealth, so 30 of 20 stays 30.
        health = Float.isFinite(health) ? Math.max(0, health) : 0;
        // maxHealth is at least 1; for example, 0.5 or NaN both become 1.
        maxHealth = Float.isFinite(maxHealth) ? Math.max(1, maxHealth) : 1;
        distanceBlocks = Math.max(DIFFERENT_DIMENSION, distanceBlocks);
        Objects.requireNonNull(status, "status");
        statusSeconds = Math.max(0, statusSeconds);
        // A null Optional is treated as empty, as is a null mana below; a null presentation
        // becomes STANDARD.
        progress = progress == null ? Optional.empty() : progress;
        presentation = presentation == null
                ? ControlledUnitHudPresentation.STANDARD : presentation;
        mana = mana == null ? Optional.empty() : mana;
    }

    /**
     * Same as the canonical constructor but without mana.
     */
    public ControlledUnitHudEntry(UUID stableId, int runtimeEntityId,
                                  String nameKey, String roleKey,
                                  float health, float maxHealth, int distanceBlocks,
                                  ControlledUnitHudStatus status, int statusSeconds,
                                  Optional<ControlledUnitHudProgress> progress,
                                  ControlledUnitHudPresentation presentation,
                                  int priority) {
        this(stableId, runtimeEntityId, nameKey, roleKey, health, maxHealth, distanceBlocks,
                status, statusSeconds, progress, presentation, priority, Optional.empty());
    }

    /**
     * Uses STANDARD presentation and no mana.
     */
    public ControlledUnitHudEntry(UUID stableId, int runtimeEntityId, String nameKey,
                                  String roleKey, float health, float maxHealth,
                                  int distanceBlocks, ControlledUnitHudStatus status,
                                  int statusSeconds,
                                  Optional<ControlledUnitHudProgress> progress,
                                  int priority) {
        this(stableId, runtimeEntityId, nameKey, roleKey, health, maxHealth, distanceBlocks,
                status, statusSeconds, progress, ControlledUnitHudPresentation.STANDARD,
                priority);
    }

    /**
     * For units without a live entity: runtime id -1, no progress, STANDARD presentation and no
     * mana.
     */
    public ControlledUnitHudEntry(UUID stableId, String nameKey, String roleKey,
                                  float health, float maxHealth, int distanceBlocks,
                                  ControlledUnitHudStatus status, int statusSeconds,
                                  int priority) {
        this(stableId, NO_RUNTIME_ENTITY, nameKey, roleKey, health, maxHealth,
                distanceBlocks, status, statusSeconds, Optional.empty(),
                ControlledUnitHudPresentation.STANDARD, priority);
    }

    /**
     * Copies every field and replaces the mana, discarding any earlier mana value.
     */
    public ControlledUnitHudEntry withMana(float current, float maximum) {
        return new ControlledUnitHudEntry(stableId, runtimeEntityId, nameKey, roleKey,
                health, maxHealth, distanceBlocks, status, statusSeconds, progress,
                presentation, priority, Optional.of(new UnitMana(current, maximum)));
    }

    /**
     * Status seconds 0 and no progress.
     */
    public static ControlledUnitHudEntry fromEntity(ServerPlayer viewer,
                                                    UUID stableId,
                                                    String nameKey,
                                                    String roleKey,
                                                    LivingEntity entity,
                                                    ControlledUnitHudStatus status,
                                                    int priority) {
        return fromEntity(viewer, stableId, nameKey, roleKey, entity, status, 0, priority);
    }

    /**
     * Status seconds 0 with the given progress.
     */
    public static ControlledUnitHudEntry fromEntity(ServerPlayer viewer,
                                                    UUID stableId,
                                                    String nameKey,
                                                    String roleKey,
                                                    LivingEntity entity,
                                                    ControlledUnitHudStatus status,
                                                    ControlledUnitHudProgress progress,
                                                    int priority) {
        return fromEntity(viewer, stableId, nameKey, roleKey, entity, status, 0,
                progress, priority);
    }

    /**
     * No progress; the null becomes Optional.empty in the full overload.
     */
    public static ControlledUnitHudEntry fromEntity(ServerPlayer viewer,
                                                    UUID stableId,
                                                    String nameKey,
                                                    String roleKey,
                                                    LivingEntity entity,
                                                    ControlledUnitHudStatus status,
                                                    int statusSeconds,
                                                    int priority) {
        return fromEntity(viewer, stableId, nameKey, roleKey, entity, status, statusSeconds,
                null, priority);
    }

    public static ControlledUnitHudEntry fromEntity(ServerPlayer viewer,
                                                    UUID stableId,
                                                    String nameKey,
                                                    String roleKey,
                                                    LivingEntity entity,
                                                    ControlledUnitHudStatus status,
                                                    int statusSeconds,
                                                    ControlledUnitHudProgress progress,
                                                    int priority) {
        Objects.requireNonNull(viewer, "viewer");
        Objects.requireNonNull(entity, "entity");
        // Dimensions are compared by key, because distance and entity id are only meaningful in
        // the viewer's own dimension.
        boolean sameDimension = viewer.level().dimension().equals(entity.level().dimension());
        int distance = sameDimension
                ? Mth.floor(Math.sqrt(viewer.distanceToSqr(entity))) : DIFFERENT_DIMENSION;
        return new ControlledUnitHudEntry(
                stableId,
                sameDimension ? entity.getId() : NO_RUNTIME_ENTITY,
                nameKey, roleKey,
                entity.getHealth(), entity.getMaxHealth(), distance,
                status, statusSeconds, Optional.ofNullable(progress),
                ControlledUnitHudPresentation.STANDARD, priority);
    }

    /**
     * No progress; delegates to the overload below.
     */
    public static ControlledUnitHudEntry recovering(UUID stableId,
                                                    String nameKey,
                                                    String roleKey,
                                                    float maxHealth,
                                                    int recoverySeconds,
                                                    int priority) {
        return recovering(stableId, nameKey, roleKey, maxHealth, recoverySeconds, null,
                priority);
    }

    public static ControlledUnitHudEntry recovering(UUID stableId,
                                                    String nameKey,
                                                    String roleKey,
                                                    float maxHealth,
                                                    int recoverySeconds,
                                                    ControlledUnitHudProgress progress,
                                                    int priority) {
        // Health 0, no entity id or distance, and the recovery countdown in statusSeconds.
        return new ControlledUnitHudEntry(stableId, NO_RUNTIME_ENTITY, nameKey, roleKey,
                0, maxHealth, DIFFERENT_DIMENSION, ControlledUnitHudStatus.RECOVERING,
                recoverySeconds, Optional.ofNullable(progress),
                ControlledUnitHudPresentation.STANDARD, priority);
    }

    public static ControlledUnitHudEntry unavailable(UUID stableId,
                                                     String nameKey,
                                                     String roleKey,
                                                     float lastKnownHealth,
                                                     float lastKnownMaxHealth,
                                                     ControlledUnitHudProgress progress,
                                                     int priority) {
        // Keeps the last known health values (still clamped), with status seconds 0 and no
        // distance.
        return new ControlledUnitHudEntry(stableId, NO_RUNTIME_ENTITY, nameKey, roleKey,
                lastKnownHealth, lastKnownMaxHealth, DIFFERENT_DIMENSION,
                ControlledUnitHudStatus.UNAVAILABLE, 0, Optional.ofNullable(progress),
                ControlledUnitHudPresentation.STANDARD, priority);
    }

    public ControlledUnitHudEntry withPresentation(
            ControlledUnitHudPresentation presentation) {
        // Keeps mana. Unlike the constructor, which turns null into STANDARD, this throws on a
        // null presentation.
        return new ControlledUnitHudEntry(stableId, runtimeEntityId, nameKey, roleKey,
                health, maxHealth, distanceBlocks, status, statusSeconds, progress,
                Objects.requireNonNull(presentation, "presentation"), priority, mana);
    }

    /**
     * Returns the key unchanged when it has non-whitespace text, and throws otherwise.
     */
    private static String requireKey(String key, String field) {
        if (key == null || key.isBlank())
            throw new IllegalArgumentException(field + " must be a non-blank translation key");
        return key;
    }
}
