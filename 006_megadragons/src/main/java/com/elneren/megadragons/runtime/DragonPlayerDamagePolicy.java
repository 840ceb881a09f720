package com.elneren.megadragons.runtime;

/** Pure player-harm doctrine for managed third-party dragon behavior. */
public final class DragonPlayerDamagePolicy {
    /**
     * 40 ticks is 2 seconds at 20 ticks per second.
     */
    public static final int PLAYER_RECOVERY_TICKS = 40;

    static final float FIRST_OMEN_MAXIMUM_DAMAGE_PER_HIT = 3.25F;
    static final float ASHEN_FANG_MAXIMUM_DAMAGE_PER_HIT = 3.5F;
    static final float WHITE_SILENCE_MAXIMUM_DAMAGE_PER_HIT = 3.75F;
    static final float SAPPHIRE_SENTINEL_MAXIMUM_DAMAGE_PER_HIT = 4.0F;
    static final float COPPER_THUNDER_MAXIMUM_DAMAGE_PER_HIT = 4.25F;
    static final float BLACK_CROWN_MAXIMUM_DAMAGE_PER_HIT = 4.5F;
    /** Per-hit maximum for wandering dragons, replacing the named profile maximum. */
    public static final float WANDERING_MAXIMUM_DAMAGE_PER_HIT = 3.5F;
    /** Fraction of the per-hit maximum dealt by managed fire contact. */
    static final float MANAGED_FIRE_CONTACT_FACTOR = 0.45F;
    public static final float MANAGED_FIRE_AFTERBURN_SECONDS = 2.0F;
    public static final double MANAGED_FIRE_AREA_RADIUS = 3.5D;

    private DragonPlayerDamagePolicy() {}

    /** Caps a direct hit at the wandering or named maximum; invalid values yield no damage. */
    public static float capDirectDamage(float incomingDamage, float namedMaximum, boolean wandering) {
        // NaN, infinite, zero and negative input all yield 0.
        if (!Float.isFinite(incomingDamage) || incomingDamage <= 0) return 0;
        // The wandering cap replaces the named one, whether it is higher or lower. Example: 10
        // incoming while wandering gives 3.5.
        float maximum = wandering ? WANDERING_MAXIMUM_DAMAGE_PER_HIT : namedMaximum;
        return !Float.isFinite(maximum) || maximum <= 0 ? 0 : Math.min(incomingDamage, maximum);
    }

    /** Contact damage of managed fire, a fixed fraction of the applicable per-hit maximum. */
    static float managedFireContactDamage(float namedMaximum, boolean wandering) {
        float maximum = wandering ? WANDERING_MAXIMUM_DAMAGE_PER_HIT : namedMaximum;
        // Example: FIRST_OMEN 3.25 × 0.45 ≈ 1.46. Wandering 3.5 × 0.45 = 1.575. An invalid maximum
        // gives 0.
        return !Float.isFinite(maximum) || maximum <= 0
                ? 0F : maximum * MANAGED_FIRE_CONTACT_FACTOR;
    }

    /** Only managed fire lineages have their native fire area intercepted. */
    static boolean interceptsNativeFireArea(boolean managedProfile, boolean fireLineage) {
        return managedProfile && fireLineage;
    }

    /** A managed attack needs the expected dragon and no suspended aggression. */
    static boolean permitsManagedAttack(boolean expectedDragon, boolean aggressionSuspended) {
        return expectedDragon && !aggressionSuspended;
    }
}
