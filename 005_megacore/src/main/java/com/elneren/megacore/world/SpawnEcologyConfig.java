/*
 * Declares the server spawn config as one ModConfigSpec. It holds hostile, river, nearby and elite
 * caps, attempt chances, resample intervals and refill delays, plus a peaceful cap for each
 * vanilla mob category except monsters and misc. All entries are defined on one shared builder
 * during class initialization, and the spec is built last. The getters read through value(), which
 * returns the declared defaults until the spec is loaded. The night nearby cap is derived from the
 * day value instead of being stored.
 */
package com.elneren.megacore.world;

import java.util.EnumMap;

import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Server-owned spawn budgets plus operator-tunable refill timers. */
public final class SpawnEcologyConfig {

    /**
     * Static initializers run in textual order, so this builder must exist before every define
     * call below and stay open until the static block builds SPEC.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    public static final ModConfigSpec.IntValue DAY_HOSTILES = cap("ordinary.dayCap", 28);
    public static final ModConfigSpec.IntValue NIGHT_HOSTILES = cap("ordinary.nightCap", 70);
    public static final ModConfigSpec.IntValue CAVE_HOSTILES = cap("ordinary.caveCap", 70);
    public static final ModConfigSpec.DoubleValue DAY_ATTEMPTS = BUILDER
            .defineInRange("ordinary.dayAttemptChance", 0.40, 0.0, 1.0);
    public static final ModConfigSpec.DoubleValue NIGHT_ATTEMPTS = BUILDER
            .defineInRange("ordinary.nightAttemptChance", 1.00, 0.0, 1.0);
    public static final ModConfigSpec.IntValue DAY_RIVER = cap("river.dayCap", 12);
    public static final ModConfigSpec.IntValue NIGHT_RIVER = cap("river.nightCap", 24);
    public static final ModConfigSpec.IntValue RIVER_INTERVAL = BUILDER
            .defineInRange("river.intervalTicks", 20, 1, 1_200);
    public static final ModConfigSpec.IntValue RIVER_SAMPLES = BUILDER
            .defineInRange("river.samplesPerChunk", 4, 1, 16);
    public static final ModConfigSpec.IntValue DAY_NEARBY = cap("nearby.dayCap", 6);
    /**
     * This multiplier is fixed, not configurable: with the default day cap of 6, nearbyCap gives
     * 12 at night.
     */
    public static final int NEARBY_NIGHT_MULTIPLIER = 2;
    public static final ModConfigSpec.IntValue CAVE_NEARBY = cap("nearby.caveCap", 10);
    public static final ModConfigSpec.IntValue NEARBY_INTERVAL = BUILDER
            .defineInRange("nearby.intervalTicks", 40, 1, 1_200);
    public static final ModConfigSpec.IntValue NEARBY_SAMPLES = BUILDER
            .defineInRange("nearby.samplesPerChunk", 2, 1, 16);
    public static final ModConfigSpec.IntValue ELITE_CAP = cap("elite.cap", 1);
    public static final ModConfigSpec.IntValue NEARBY_ELITE_CAP = cap("elite.nearbyCap", 1);
    public static final ModConfigSpec.IntValue REFILL_SECONDS = BUILDER
            .defineInRange("refill.deathDelaySeconds", 20, 0, 300);
    public static final ModConfigSpec.IntValue ELITE_REFILL_SECONDS = BUILDER
            .defineInRange("refill.eliteDeathDelaySeconds", 30, 0, 300);
    public static final ModConfigSpec.DoubleValue PEACEFUL_ATTEMPTS = BUILDER
            .defineInRange("peaceful.attemptChance", 1.0, 0.0, 1.0);
    /**
     * Declared before the static block so the map already exists when the loop fills it.
     */
    private static final EnumMap<MobCategory, ModConfigSpec.IntValue> PEACEFUL_CAPS =
            new EnumMap<>(MobCategory.class);
    public static final ModConfigSpec SPEC;

    static {
        // Use vanilla category baselines but expose them under stable MEGACORE keys.
        for (var category : MobCategory.values()) {
            // MONSTER is covered by the ordinary caps and MISC gets no cap, so neither gets a
            // peaceful key.
            if (category != MobCategory.MONSTER && category != MobCategory.MISC) {
                // Each key is built from the category's name and defaults to its vanilla per-chunk
                // limit, so the creature category becomes peaceful.creatureCap.
                PEACEFUL_CAPS.put(category, cap("peaceful." + category.getName() + "Cap",
                        category.getMaxInstancesPerChunk()));
            }
        }
        SPEC = BUILDER.build();
    }

    private SpawnEcologyConfig() {}

    /**
     * Every cap shares the range 0 to 1000, so a configured 0 switches that budget off.
     */
    private static ModConfigSpec.IntValue cap(String key, int fallback) {
        return BUILDER.defineInRange(key, fallback, 0, 1_000);
    }

    public static <T> T value(ModConfigSpec.ConfigValue<T> value) {
        // Before the spec is loaded this returns the declared default instead of reading the
        // config.
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    public static int ordinaryCap(boolean day) {
        return value(day ? DAY_HOSTILES : NIGHT_HOSTILES);
    }

    public static int riverCap(boolean day) {
        return value(day ? DAY_RIVER : NIGHT_RIVER);
    }

    public static int nearbyCap(boolean day) {
        return value(DAY_NEARBY) * (day ? 1 : NEARBY_NIGHT_MULTIPLIER);
    }

    public static double ordinaryChance(boolean day) {
        return value(day ? DAY_ATTEMPTS : NIGHT_ATTEMPTS);
    }

    /**
     * Monsters use the ordinary day or night cap. MISC, having no peaceful entry, returns
     * vanillaFallback unchanged.
     */
    public static int categoryCap(MobCategory category, boolean day, int vanillaFallback) {
        if (category == MobCategory.MONSTER) {
            return ordinaryCap(day);
        }
        var value = PEACEFUL_CAPS.get(category);
        return value == null ? vanillaFallback : value(value);
    }
}
