/*
 * Client copy of the player's technique slots with a local countdown between server syncs. apply
 * replaces the slots, and tick counts their timers down until the next payload overwrites them.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.ClassTechniqueSyncPayload;

import java.util.List;

public final class ClientClassTechniqueState {
    private static List<ClassTechniqueSyncPayload.Slot> slots = List.of();

    private ClientClassTechniqueState() {
    }

    public static void apply(ClassTechniqueSyncPayload payload) {
        slots = List.copyOf(payload.slots());
    }

    public static void tick() {
        // Each call rebuilds the list, lowering remainingTicks and activeTicks by one and leaving
        // every other field as it is. Both stop at zero, so a remaining value of 1 becomes 0 and
        // then stays 0.
        if (slots.isEmpty()) return;
        slots = slots.stream().map(slot -> new ClassTechniqueSyncPayload.Slot(slot.skillId(),
                slot.iconId(), slot.slotIndex(), slot.inputType(), Math.max(0, slot.remainingTicks() - 1),
                slot.cooldownTicks(), Math.max(0, slot.activeTicks() - 1), slot.chargeTicks(),
                slot.comboPhase(), slot.castTicks(), slot.manaCost())).toList();
    }

    public static List<ClassTechniqueSyncPayload.Slot> slots() {
        return slots;
    }

    public static void clear() {
        slots = List.of();
    }
}
