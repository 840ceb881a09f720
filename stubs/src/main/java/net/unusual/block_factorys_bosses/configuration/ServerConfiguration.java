// Stand-in for Block Factory's Bosses' ServerConfiguration: only the members this project calls.
package net.unusual.block_factorys_bosses.configuration;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ServerConfiguration {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    public static final ModConfigSpec.BooleanValue CAN_USE_ROLL = BUILDER.define("canUseRoll", true);

    private ServerConfiguration() {}
}
