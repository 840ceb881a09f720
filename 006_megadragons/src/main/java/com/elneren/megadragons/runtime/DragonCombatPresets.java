/*
 * Stamps a dragon with a combat preset, taken from a thread-local override or else from the config
 * value, and saves it as a string in the dragon's persistent data. Later checks read the saved
 * string, not the config, so a config change only affects dragons initialized afterwards. Callers
 * can wrap work in withFixturePreset to force a preset on the current thread for the duration of
 * that work.
 */
package com.elneren.megadragons.runtime;

import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Chooses which combat AI owns a named dragon. Wandering raid dragons are
 * never handed to the native AI.
 */
public final class DragonCombatPresets {
    /**
     * Persistent-data key that holds the preset's enum name.
     */
    private static final String KEY = "megadragons_combat_preset";

    public enum Preset {
        NATIVE,
        SCRIPTED
    }

    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    public static final ModConfigSpec.EnumValue<Preset> NAMED = BUILDER
            .comment(
                    "Combat owner for newly spawned named encounters. Existing dragons keep their saved preset.",
                    "NATIVE: unmodified Ice and Fire combat AI. SCRIPTED: previous MegaDragons combat controller.")
            .defineEnum("namedDragonAiPreset", Preset.NATIVE);

    public static final ModConfigSpec SPEC = BUILDER.build();
    /**
     * Per-thread override checked before the config; an unset value (null) means no override.
     */
    private static final ThreadLocal<Preset> FIXTURE = new ThreadLocal<>();

    private DragonCombatPresets() {
    }

    static void initialize(Mob dragon) {
        Preset preset = FIXTURE.get() == null ? NAMED.get() : FIXTURE.get();
        dragon.getPersistentData().putString(KEY, preset.name());
    }

    /**
     * Native AI requires all three: the adapter manages the dragon, it is not a wandering raid,
     * and the stored preset is not SCRIPTED. A missing key reads as an empty string, so a managed
     * dragon that was never initialized counts as native.
     */
    public static boolean nativeAI(Mob dragon) {
        return IceAndFireDragonAdapter.isManaged(dragon)
                && !IceAndFireDragonAdapter.isWanderingRaid(dragon)
                && !Preset.SCRIPTED.name().equals(dragon.getPersistentData().getString(KEY));
    }

    static void withFixturePreset(Preset preset, Runnable action) {
        Preset previous = FIXTURE.get();
        FIXTURE.set(preset);
        try {
            action.run();
        } finally {
            if (previous == null) {
                FIXTURE.remove();
            } else {
                FIXTURE.set(previous);
            }
        }
    }
}
