/*
 * Defines the fixed set of cave resident archetypes. Each carries base health, armor, attack
 * damage, movement speed, an attack pattern, a display scale, an arena radius and height, and two
 * colours written as six-digit hex ints. Values are read through plain accessors. id() gives a
 * lowercase key derived from the constant name, and threatWeight() groups the constants into five
 * tiers by their declared position.
 */
package com.elneren.megamining.mine;

import java.util.Locale;

/**
 * Cave resident bodies with their base combat stats, attack pattern, display scale,
 * arena size and colours.
 */
public enum MineResidentArchetype {
    /**
     * Arguments follow the constructor order: health, armor, attack damage, movement speed,
     * pattern, display scale, arena radius, arena height, body colour and accent colour. For
     * example, ORE_EATER has 90 health, armor 4, arena radius 9 and arena height 7.
     */
    ORE_EATER(90.0, 4.0, 5.5, 0.20, AttackPattern.BURROW_CHARGE, 0.78, 9, 7, 0x57534E, 0x8A6D46),
    GALLERY_WEAVER(85.0, 3.0, 5.0, 0.24, AttackPattern.WEB_DASH, 0.90, 9, 7, 0x39333E, 0x8F718E),
    BLIND_STONEBREAKER(120.0, 6.0, 6.5, 0.17, AttackPattern.NOISE_SLAM, 0.82, 10, 8, 0x5B554E, 0x9A7B58),
    COPPER_CENTIPEDE(240.0, 10.0, 9.0, 0.26, AttackPattern.WALL_CHARGE, 1.25, 8, 6, 0x71452F, 0x52A07A),
    LAPIS_BELLER(220.0, 8.0, 9.0, 0.25, AttackPattern.SONIC_DIVE, 1.30, 9, 8, 0x263A62, 0x4C7DC8),
    GEODE_MATRIARCH(300.0, 14.0, 10.0, 0.18, AttackPattern.SHARD_FIELD, 1.10, 10, 7, 0x574565, 0xB682D8),
    SPARK_DRILLER(340.0, 16.0, 11.0, 0.19, AttackPattern.REDSTONE_LINE, 1.10, 10, 8, 0x4E3933, 0xD34736),
    SILVER_BLINDMOLE(300.0, 12.0, 11.0, 0.23, AttackPattern.BURROW_FLANK, 1.35, 8, 6, 0x62666A, 0xC2CDD4),
    GILDED_ORE_TOAD(360.0, 15.0, 12.0, 0.17, AttackPattern.PULL_BITE, 1.10, 10, 8, 0x635331, 0xD3A83D),
    EMERALD_BASILISK(430.0, 17.0, 13.0, 0.23, AttackPattern.GAZE_LUNGE, 1.20, 9, 7, 0x254C3A, 0x45B878),
    SAPPHIRE_SHELLBACK(480.0, 20.0, 14.0, 0.19, AttackPattern.ICE_CHARGE, 1.10, 10, 7, 0x263F58, 0x5CA4CF),
    /**
     * DEEP_WORM has the largest display scale and arena radius of all constants, and it is the
     * only constant isDeepWorm() accepts.
     */
    DEEP_WORM(500.0, 22.0, 15.0, 0.24, AttackPattern.DEEP_WORM, 1.80, 12, 9, 0x282527, 0x91433E),
    QUARTZ_SHRIEKER(520.0, 17.0, 14.0, 0.22, AttackPattern.VERTICAL_SONIC, 1.05, 11, 9, 0x6E555E, 0xE3CBD0),
    SLAG_RAM(560.0, 23.0, 15.0, 0.20, AttackPattern.HEATED_CHARGE, 1.20, 9, 7, 0x4A3028, 0xE26432),
    ASH_DRILLER(620.0, 25.0, 16.0, 0.18, AttackPattern.ASH_BURROW, 1.10, 9, 8, 0x3A3735, 0x9E7256);

    private final double health;
    private final double armor;
    private final double attackDamage;
    private final double movementSpeed;
    private final AttackPattern pattern;
    private final double displayScale;
    private final int arenaRadius;
    private final int arenaHeight;
    private final int bodyColor;
    private final int accentColor;

    MineResidentArchetype(double health, double armor, double attackDamage, double movementSpeed,
            AttackPattern pattern, double displayScale, int arenaRadius, int arenaHeight, int bodyColor, int accentColor) {
        this.health = health;
        this.armor = armor;
        this.attackDamage = attackDamage;
        this.movementSpeed = movementSpeed;
        this.pattern = pattern;
        this.displayScale = displayScale;
        this.arenaRadius = arenaRadius;
        this.arenaHeight = arenaHeight;
        this.bodyColor = bodyColor;
        this.accentColor = accentColor;
    }

    /**
     * Lowercases with Locale.ROOT so the key does not change with the default locale; for example,
     * DEEP_WORM gives deep_worm. MineResidentBinding.archetype uppercases a stored value before
     * valueOf, so it accepts both this form and name().
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public double health() {
        return health;
    }

    public double armor() {
        return armor;
    }

    public double attackDamage() {
        return attackDamage;
    }

    public double movementSpeed() {
        return movementSpeed;
    }

    public AttackPattern pattern() {
        return pattern;
    }

    public double displayScale() {
        return displayScale;
    }

    public int arenaRadius() {
        return arenaRadius;
    }

    public int arenaHeight() {
        return arenaHeight;
    }

    public int bodyColor() {
        return bodyColor;
    }

    public int accentColor() {
        return accentColor;
    }

    public boolean isDeepWorm() {
        return this == DEEP_WORM;
    }

    /**
     * Threat weight from 1 to 5, rising in groups of three archetypes.
     */
    public int threatWeight() {
        // A switch expression over an enum with no default must cover every constant, so adding an
        // archetype without a case here fails to compile.
        return switch (this) {
            case ORE_EATER, GALLERY_WEAVER, BLIND_STONEBREAKER -> 1;
            case COPPER_CENTIPEDE, LAPIS_BELLER, GEODE_MATRIARCH -> 2;
            case SPARK_DRILLER, SILVER_BLINDMOLE, GILDED_ORE_TOAD -> 3;
            case EMERALD_BASILISK, SAPPHIRE_SHELLBACK, DEEP_WORM -> 4;
            case QUARTZ_SHRIEKER, SLAG_RAM, ASH_DRILLER -> 5;
        };
    }

    /**
     * Attack styles named by the table above; each of the fifteen patterns is used by exactly one
     * archetype.
     */
    public enum AttackPattern {
        BURROW_CHARGE,
        WEB_DASH,
        NOISE_SLAM,
        WALL_CHARGE,
        SONIC_DIVE,
        SHARD_FIELD,
        REDSTONE_LINE,
        BURROW_FLANK,
        PULL_BITE,
        GAZE_LUNGE,
        ICE_CHARGE,
        DEEP_WORM,
        VERTICAL_SONIC,
        HEATED_CHARGE,
        ASH_BURROW
    }
}
