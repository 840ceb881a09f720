/*
 * Allows a hostile mob to target a combat companion only when retaliating against it and not
 * already holding a living player target.
 */
package com.elneren.megacompanions.runtime;

public final class CompanionAggroPolicy {

    private CompanionAggroPolicy() {
    }

    public static boolean mayTargetCombatCompanion(boolean retaliatingAgainstCompanion, boolean hasLivingPlayerTarget) {
        return retaliatingAgainstCompanion && !hasLivingPlayerTarget;
    }
}
