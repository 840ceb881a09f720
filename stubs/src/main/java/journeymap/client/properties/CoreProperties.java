// Stand-in for JourneyMap's CoreProperties: the general mapping settings.
package journeymap.client.properties;

import journeymap.client.task.multi.RenderSpec;
import journeymap.common.properties.config.ConfigField;

public class CoreProperties {
    public final ConfigField<String> themeName = new ConfigField<>("Victorian");
    public final ConfigField<Boolean> announceMod = new ConfigField<>(true);
    public final ConfigField<Boolean> checkUpdates = new ConfigField<>(true);
    public final ConfigField<Boolean> mappingEnabled = new ConfigField<>(true);
    public final ConfigField<Boolean> mapOnlyPlayerChunk = new ConfigField<>(false);
    public final ConfigField<Integer> renderDelay = new ConfigField<>(2);
    public final ConfigField<RenderSpec.RevealShape> revealShape = new ConfigField<>(RenderSpec.RevealShape.Circle);
    public final ConfigField<Integer> renderDistanceSurfaceMax = new ConfigField<>(7);
    public final ConfigField<Boolean> alwaysMapSurface = new ConfigField<>(false);
    public final ConfigField<Boolean> alwaysMapCaves = new ConfigField<>(false);
    public final ConfigField<Boolean> mapTopography = new ConfigField<>(true);
    public final ConfigField<Boolean> mapBiome = new ConfigField<>(true);
    public final ConfigField<Boolean> mapWaterBiomeColors = new ConfigField<>(false);
    public final ConfigField<Boolean> mapTransparency = new ConfigField<>(true);
    public final ConfigField<Boolean> mapAntialiasing = new ConfigField<>(true);
    public final ConfigField<Boolean> mapShadows = new ConfigField<>(true);
    public final ConfigField<Boolean> mapPlants = new ConfigField<>(false);
    public final ConfigField<Boolean> mapCrops = new ConfigField<>(true);
    public final ConfigField<Boolean> minimapPresetOverlay = new ConfigField<>(true);
    public final ConfigField<Boolean> minimapMapTypeOverlay = new ConfigField<>(true);
}
