/*
 * Numeric rules for the active skills; the rank-based functions clamp rank to 1..3, or 0..3 for
 * dots.
 */
package com.elneren.megacore.skills;

/** Pure numeric contracts for the active skills. */
public final class ActiveSkillRules {
    public static final float FRACTURE_DAMAGE = 1.5F;
    public static final int BERSERK_DURATION = 20 * 10;
    public static final int BERSERK_COOLDOWN = 20 * 60;
    public static final int FRACTURE_COOLDOWN = 20 * 15;

    private ActiveSkillRules() {
    }

    /**
     * Rank 1 gives 1.5, rank 2 gives 1.75, and rank 3 or higher gives 2.0.
     */
    public static float buffMultiplier(int rank) {
        return 1.5F + 0.25F * (Math.clamp(rank, 1, 3) - 1);
    }

    public static float berserkRemainingHealth(float current) {
        return current * 0.7F;
    }

    /**
     * Rank 1 gives 60 ticks and rank 3 gives 100 ticks.
     */
    public static int fractureTicks(int rank) {
        return (Math.clamp(rank, 1, 3) + 2) * 20;
    }

    /**
     * With learnedRank 2, dots 0 and 1 are lit; negative ranks light none.
     */
    public static boolean rankDotLit(int learnedRank, int dot) {
        return dot >= 0 && dot < Math.clamp(learnedRank, 0, 3);
    }
}
