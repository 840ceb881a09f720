/*
 * Holds the process-wide table of NPC roles, keyed by ID in registration order. Every method is
 * synchronized on the class. Registration rejects duplicate IDs, and decorate replaces only a role
 * that is already registered, with a wrapper keeping the same ID.
 */
package com.elneren.megacore.npc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.resources.ResourceLocation;

public final class NpcRoleRegistry {
    private static final Map<ResourceLocation, NpcRole> ROLES = new LinkedHashMap<>();

    private NpcRoleRegistry() {
    }

    public static synchronized void register(NpcRole role) {
        if (role == null) {
            throw new IllegalArgumentException("NPC role must not be null");
        }

        // putIfAbsent keeps the first registration, so a second role with the same ID is refused
        // without displacing the original.
        NpcRole previous = ROLES.putIfAbsent(role.id(), role);
        if (previous != null) {
            throw new IllegalStateException("Duplicate NPC role: " + role.id());
        }
    }

    public static synchronized Optional<NpcRole> find(ResourceLocation id) {
        return Optional.ofNullable(ROLES.get(id));
    }

    public static synchronized List<NpcRole> roles() {
        // Returns a snapshot, so callers can iterate while other threads register.
        return List.copyOf(ROLES.values());
    }

    /** Replaces a registered role with a decorated one that keeps the same ID. */
    public static synchronized void decorate(ResourceLocation id, UnaryOperator<NpcRole> decorator) {
        NpcRole original = ROLES.get(Objects.requireNonNull(id));
        if (original == null) {
            throw new IllegalStateException("Cannot decorate an unregistered NPC role: " + id);
        }

        NpcRole decorated = Objects.requireNonNull(decorator.apply(original), "Decorated NPC role");
        // A decorator that changed the ID would leave the map key disagreeing with role.id(), so
        // it is refused before the map is written.
        if (!id.equals(decorated.id())) {
            throw new IllegalArgumentException("NPC decoration must preserve role identity: " + id);
        }
        ROLES.put(id, decorated);
    }
}
