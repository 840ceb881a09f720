/*
 * Holds pure combat math for skills: a squared-distance stance check, plus the critical-hit roll
 * and critical damage scaling.
 */
package com.elneren.megacore.skills;

public final class SkillCombatRules {
    public static final int TARGET_RANGE = 15; public static final double STANCE_RADIUS = 1.5;
    private SkillCombatRules() {}
    public static boolean outsideStance(double dx, double dz) { return dx * dx + dz * dz > STANCE_RADIUS * STANCE_RADIUS; }
    /**
     * The roll, in the range 0 to 1, becomes a percent: chance 20 with buff 1.5 gives 30, so any
     * roll below 0.3 is critical.
     */
    public static boolean critical(float roll, float chancePercent, float buff) { return roll * 100F < Math.clamp(chancePercent * buff, 0F, 100F); }
    public static float criticalDamage(float damage, float multiplierPercent) { return damage * multiplierPercent / 100F; }
}
