/*
 * Normalizes the six-slot dragon roster, held as bitmasks with one bit per roster index, and makes
 * health, bond and active-companion values canonical without side effects. normalize forces
 * hatched to imply claimed and eligible and adult to imply young and hatched, and it drops an
 * active index that is not a hatched slot. The ActiveSelection helpers move a binding between
 * bound, recovering and inactive.
 */
package com.elneren.megadragons.runtime;

import java.util.UUID;

/** Pure canonical ownership rules for the player's six-dragon roster. */
final class DragonCompanionRosterPolicy
{
    static final int ROSTER_SIZE = 6;
    /**
     * This is 0b111111 (63), and every mask is cut to these six bits.
     */
    static final int ROSTER_MASK = (1 << ROSTER_SIZE) - 1;

    private DragonCompanionRosterPolicy()
    {
    }

    record NormalizedRoster(int eligibleMask, int claimedMask, int hatchedMask, int youngMask, int adultMask,
        int activeIndex)
    {
    }

    record ActiveSelection(int lineageIndex, UUID entityId, String dimension, long recoveryUntil)
    {
        static ActiveSelection inactive()
        {
            return new ActiveSelection(-1, null, null, 0L);
        }
    }

    /**
     * Example: hatched 0b000101, claimed 0b001000, eligible 0, young 0b000001, adult 0b000110 and
     * active 1 give claimed and eligible 0b001101, adult 0b000100, young 0b000101 and active -1,
     * because bit 1 is not hatched.
     */
    static NormalizedRoster normalize(int eligibleMask, int claimedMask, int hatchedMask, int youngMask,
        int adultMask, int activeIndex)
    {
        final int hatched = hatchedMask & ROSTER_MASK;
        final int claimed = (claimedMask | hatched) & ROSTER_MASK;
        final int eligible = (eligibleMask | claimed) & ROSTER_MASK;
        final int adult = adultMask & hatched;
        final int young = (youngMask | adult) & hatched;
        final int active = activeIndex >= 0 && activeIndex < ROSTER_SIZE && (hatched & 1 << activeIndex) != 0
            ? activeIndex : -1;
        return new NormalizedRoster(eligible, claimed, hatched, young, adult & young, active);
    }

    /**
     * Math.clamp throws when maximum is negative.
     */
    static int clampBond(int bond, int maximum)
    {
        return Math.clamp(bond, 0, maximum);
    }

    /**
     * Non-finite input falls back, and results are at least 1. For example, NaN with fallback 20
     * gives 20, and 0.5 gives 1.
     */
    static float canonicalMaximumHealth(float value, float fallback)
    {
        final float safeFallback = Float.isFinite(fallback) ? Math.max(1F, fallback) : 1F;
        return Float.isFinite(value) ? Math.max(1F, value) : safeFallback;
    }

    /**
     * A non-finite value becomes the full maximum, and 30 against a maximum of 20 clamps to 20.
     */
    static float canonicalHealth(float value, float maximum)
    {
        final float safeMaximum = canonicalMaximumHealth(maximum, 1F);
        return Float.isFinite(value) ? Math.clamp(value, 0F, safeMaximum) : safeMaximum;
    }

    static boolean canActivate(int hatchedMask, int lineageIndex)
    {
        return lineageIndex >= 0 && lineageIndex < ROSTER_SIZE && (hatchedMask & 1 << lineageIndex) != 0;
    }

    static ActiveSelection activate(int hatchedMask, int lineageIndex, UUID entityId, String dimension)
    {
        if (!canActivate(hatchedMask, lineageIndex))
            throw new IllegalStateException("Cannot activate an unhatched dragon lineage index " + lineageIndex);
        if (entityId == null || dimension == null || dimension.isBlank())
            throw new IllegalArgumentException("An active dragon binding needs entity identity and dimension");
        return new ActiveSelection(lineageIndex, entityId, dimension, 0L);
    }

    /**
     * Keeps the lineage index but clears the entity and dimension, and a negative recoveryUntil is
     * stored as 0.
     */
    static ActiveSelection beginRecovery(ActiveSelection active, long recoveryUntil)
    {
        if (active == null || active.lineageIndex() < 0)
            return ActiveSelection.inactive();
        return new ActiveSelection(active.lineageIndex(), null, null, Math.max(0L, recoveryUntil));
    }

    static ActiveSelection dismiss()
    {
        return ActiveSelection.inactive();
    }

    /**
     * A null expected dimension accepts any non-blank loaded one.
     */
    static boolean acceptsLoadedDimension(String expectedDimension, String loadedDimension)
    {
        return loadedDimension != null && !loadedDimension.isBlank()
            && (expectedDimension == null || expectedDimension.equals(loadedDimension));
    }
}
