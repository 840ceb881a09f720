/*
 * Declares one config value, boss music volume in the range 0 to 1 with default 1, and the spec
 * holding it; volume falls back to the default before the config loads, and setVolume saves at
 * once.
 */
package com.elneren.megacore.boss;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class BossMusicConfig {
	public static final ModConfigSpec.DoubleValue VOLUME;
	public static final ModConfigSpec SPEC;

	static {
		var b = new ModConfigSpec.Builder();
		VOLUME = b.comment("Boss music volume, also available in Options > Music & Sounds.")
				.defineInRange("bossMusicVolume", 1.0D, 0.0D, 1.0D);
		SPEC = b.build();
	}

	private BossMusicConfig() {
	}

	public static float volume() {
		var value = SPEC.isLoaded() ? VOLUME.get() : VOLUME.getDefault();
		return value.floatValue();
	}

	public static void setVolume(final double volume) {
		VOLUME.set(volume);
		SPEC.save();
	}
}
