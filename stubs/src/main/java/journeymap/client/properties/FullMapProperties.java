// Stand-in for JourneyMap's FullMapProperties: the full-screen map settings.
package journeymap.client.properties;

import journeymap.common.properties.config.ConfigField;

public class FullMapProperties extends InGameMapProperties {
    public final ConfigField<Boolean> pauseGame = new ConfigField<>(false);
    public final ConfigField<Boolean> minimalMode = new ConfigField<>(false);
}
