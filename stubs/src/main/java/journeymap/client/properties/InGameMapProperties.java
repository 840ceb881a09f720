// Stand-in for JourneyMap's InGameMapProperties: what an in-game map shows.
package journeymap.client.properties;

import journeymap.common.properties.config.ConfigField;

/**
 * Keeps every setting in memory only, with no loading or saving, unlike JourneyMap's properties
 * classes, which persist to config files.
 */
public class InGameMapProperties {
    public final ConfigField<Boolean> showOffScreenPlayers = new ConfigField<>(true);
    public final ConfigField<Boolean> showWaypoints = new ConfigField<>(true);
    public final ConfigField<Boolean> showSelf = new ConfigField<>(true);
    public final ConfigField<Boolean> showGrid = new ConfigField<>(true);
    public final ConfigField<Boolean> showCaves = new ConfigField<>(true);
    public final ConfigField<Boolean> showPlayers = new ConfigField<>(true);
    public final ConfigField<Boolean> showMobs = new ConfigField<>(true);
    public final ConfigField<Boolean> showAnimals = new ConfigField<>(true);
    public final ConfigField<Boolean> showAmbientCreatures = new ConfigField<>(true);
    public final ConfigField<Boolean> showVillagers = new ConfigField<>(true);
    public final ConfigField<Boolean> showPets = new ConfigField<>(true);
    public final ConfigField<Boolean> showPlayerNames = new ConfigField<>(true);
    public final ConfigField<Boolean> showTeamNames = new ConfigField<>(true);
    public final ConfigField<Boolean> showEntityNames = new ConfigField<>(true);
    public final ConfigField<Boolean> showHostileNames = new ConfigField<>(true);
    public final ConfigField<Boolean> showPassiveNames = new ConfigField<>(true);
    public final ConfigField<Boolean> showAmbientNames = new ConfigField<>(true);
    public final ConfigField<Boolean> showPetNames = new ConfigField<>(true);
    public final ConfigField<Boolean> showNpcNames = new ConfigField<>(true);
    public final ConfigField<Boolean> showVillagerNames = new ConfigField<>(true);
    public final ConfigField<Boolean> showNoIconNames = new ConfigField<>(true);
    public final ConfigField<Boolean> showWaypointLabels = new ConfigField<>(true);
    public final ConfigField<Integer> zoomLevel = new ConfigField<>(0);
}
