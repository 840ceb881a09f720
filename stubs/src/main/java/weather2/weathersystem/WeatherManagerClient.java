// Stand-in for Weather2's WeatherManagerClient: keeps its storm objects and wind manager.
package weather2.weathersystem;

import java.util.LinkedHashMap;
import java.util.Map;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.wind.WindManager;

public class WeatherManagerClient {
    private final Map<Long, StormObject> storms = new LinkedHashMap<>();
    private final WindManager windManager = new WindManager();

    public void addStormObject(StormObject storm) { storms.put(storm.ID, storm); }

    public void removeStormObject(long id) { storms.remove(id); }

    public WindManager getWindManager() { return windManager; }
}
