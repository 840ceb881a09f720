/*
 * Decides whether a companion owned by one player is shielded from a given attacking player. The
 * owner attacking their own companion always counts as protected; otherwise each registered policy
 * is asked in registration order until one returns true. The copy-on-write list lets policies be
 * added while another thread iterates.
 */
package com.elneren.megacompanions.api;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

/**
 * Small integration point for other mods that know additional alliance rules.
 * Entries are checked only after the default owner exemption.
 */
public final class CompanionFriendlyFireRegistry {
    private static final List<AlliancePolicy> POLICIES = new CopyOnWriteArrayList<>();

    private CompanionFriendlyFireRegistry() {
    }

    /**
     * Null policies are ignored rather than stored, so the loop in protects never meets a null
     * entry.
     */
    public static void register(AlliancePolicy policy) {
        if (policy != null) {
            POLICIES.add(policy);
        }
    }

    /**
     * A null owner or attacker means no protection, and the first policy returning true ends the
     * search without consulting later ones.
     */
    public static boolean protects(UUID ownerId, ServerPlayer attacker) {
        if (ownerId == null || attacker == null) {
            return false;
        }
        if (ownerId.equals(attacker.getUUID())) {
            return true;
        }
        for (AlliancePolicy policy : POLICIES) {
            if (policy.protects(ownerId, attacker)) {
                return true;
            }
        }
        return false;
    }

    @FunctionalInterface
    public interface AlliancePolicy {
        boolean protects(UUID ownerId, ServerPlayer attacker);
    }
}
