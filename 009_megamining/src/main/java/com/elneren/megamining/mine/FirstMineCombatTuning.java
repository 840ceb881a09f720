package com.elneren.megamining.mine;

/** Combat tuning for the first-mine external residents. */
public final class FirstMineCombatTuning {
    /** Minimum ticks between ability uses. */
    public static final int ABILITY_COOLDOWN_TICKS = 150;

    /** Extra windup ticks before an ability fires. */
    public static final int WINDUP_BONUS_TICKS = 10;

    /** Web slowness debuff length in ticks. */
    public static final int WEB_SLOW_TICKS = 40;

    /** Base Minecraft slowness level: level 0 means Slowness I. */
    public static final int WEB_SLOW_AMPLIFIER = 0;

    /** Hit radius of the web dash. */
    public static final double WEB_DASH_HIT_RADIUS = 1.4d;

    /** Entity slam search radius. */
    public static final double TROLL_SLAM_RADIUS = 3.2d;

    /** Troll slam damage multiplier. */
    public static final float TROLL_SLAM_DAMAGE_MULTIPLIER = 1.0f;

    /** Horizontal knockback of the troll slam. */
    public static final double TROLL_SLAM_HORIZONTAL_KNOCKBACK = 1.0d;

    /** Vertical knockback of the troll slam. */
    public static final double TROLL_SLAM_VERTICAL_KNOCKBACK = 0.35d;

    private FirstMineCombatTuning() {
    }

    /**
     * Only these three archetypes use this tuning. DEEP_WORM shares the worm scale policy but is
     * excluded here. As a worked number, the 150-tick cooldown is 7.5 seconds at 20 ticks per
     * second.
     */
    public static boolean appliesTo(MineResidentArchetype archetype) {
        return archetype == MineResidentArchetype.ORE_EATER
                || archetype == MineResidentArchetype.GALLERY_WEAVER
                || archetype == MineResidentArchetype.BLIND_STONEBREAKER;
    }
}
