// Stand-in for Ice and Fire's IafClientConfig: the client settings this project's isolation policy sets by name.
package com.iafenvoy.iceandfire.config;

public final class IafClientConfig {
    public static final IafClientConfig INSTANCE = new IafClientConfig();

    public final IafCommonConfig.Entry<Boolean> dragonAutoThirdPerson = new IafCommonConfig.Entry<>(true);
}
