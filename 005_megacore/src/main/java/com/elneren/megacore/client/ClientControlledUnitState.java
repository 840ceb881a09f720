/*
 * Holds the client's latest snapshot of controlled units in static fields, replacing it wholesale
 * when a payload of equal or newer revision arrives. It also indexes the units' runtime entity ids
 * so other client code can ask whether an entity is one of them. clear resets everything so any
 * revision is accepted again.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.ControlledUnitSnapshotPayload;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.world.entity.Entity;

public final class ClientControlledUnitState {
    private static long revision = -1L;
    private static List<ControlledUnitSnapshotPayload.Unit> units = List.of();
    private static Set<Integer> runtimeEntityIds = Set.of();

    private ClientControlledUnitState() {
    }

    public static void apply(ControlledUnitSnapshotPayload payload) {
        // Equal revisions are still applied, and starting at -1 lets revision 0 or higher through
        // after a clear.
        if (payload.revision() < revision) {
            return;
        }
        revision = payload.revision();
        units = List.copyOf(payload.units());
        runtimeEntityIds = units.stream()
                .map(ControlledUnitSnapshotPayload.Unit::runtimeEntityId)
                .filter(id -> id >= 0)
                .collect(Collectors.toUnmodifiableSet());
    }

    public static List<ControlledUnitSnapshotPayload.Unit> units() {
        return units;
    }

    public static boolean isLocalControlledUnit(Entity entity) {
        return entity != null && entity.level().isClientSide && runtimeEntityIds.contains(entity.getId());
    }

    public static void clear() {
        revision = -1L;
        units = List.of();
        runtimeEntityIds = Set.of();
    }
}
