/*
 * Immutable record of one companion's fixed stats and roles, whose compact constructor rejects
 * inconsistent combinations before any instance exists. Each companion ends up either a field
 * companion (fieldDeployable true with work kind NONE) or a base worker (a non-NONE work kind with
 * fieldDeployable false); the last two checks rule out the other two pairings.
 */
package com.elneren.megacompanions.api;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Static facts for one companion.
 */
public record CompanionDefinition(
        ResourceLocation id,
        CompanionSlot slot,
        ResourceLocation entityType,
        Supplier<Item> sealItem,
        String nameKey,
        double maxHealth,
        double attackDamage,
        double movementSpeed,
        boolean nonCombat,
        int inventorySlots,
        double pickupRadius,
        CompanionVisualRole visualRole,
        CompanionWorkKind workKind,
        boolean fieldDeployable
) {
    /**
     * Null checks run first, so the later rules can read nameKey and workKind without failing on
     * null.
     */
    public CompanionDefinition {
        Objects.requireNonNull(id, "id"); Objects.requireNonNull(slot, "slot");
        Objects.requireNonNull(entityType, "entityType"); Objects.requireNonNull(sealItem, "sealItem");
        Objects.requireNonNull(nameKey, "nameKey"); Objects.requireNonNull(visualRole, "visualRole");
        Objects.requireNonNull(workKind, "workKind");
        if (nameKey.isBlank()) throw new IllegalArgumentException("nameKey must not be blank");
        // Attack may be zero, so a companion with maxHealth 20, movementSpeed 0.3 and attackDamage
        // 0 passes, while a movementSpeed of 0 throws.
        if (maxHealth <= 0 || movementSpeed <= 0 || attackDamage < 0) {
            throw new IllegalArgumentException("Companion attributes must be positive (attack may be zero): " + id);
        }
        if (inventorySlots < 0 || inventorySlots > 54) {
            throw new IllegalArgumentException("inventorySlots must be between 0 and 54: " + id);
        }
        // A pickup radius is only required when there is an inventory; with inventorySlots 0 any
        // radius, including 0, is accepted.
        if (inventorySlots > 0 && pickupRadius <= 0) {
            throw new IllegalArgumentException("Inventory companions require a positive pickup radius: " + id);
        }
        if (workKind != CompanionWorkKind.NONE && fieldDeployable) {
            throw new IllegalArgumentException("Base workers cannot occupy a field slot: " + id);
        }
        if (workKind == CompanionWorkKind.NONE && !fieldDeployable) {
            throw new IllegalArgumentException("A base-only companion requires a work kind: " + id);
        }
    }
}
