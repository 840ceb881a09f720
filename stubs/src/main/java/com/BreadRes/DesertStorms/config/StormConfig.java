// Stand-in for Desert Storms' StormConfig: only the members this project calls.
package com.BreadRes.DesertStorms.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class StormConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    public static final ModConfigSpec.BooleanValue ENABLE_STORM_SOUNDS = BUILDER.define("enableStormSounds", true);

    private StormConfig() {}
}
