// Stand-in for Weather2's WindManager: only the fields this project reads and writes.
package weather2.weathersystem.wind;

public class WindManager {
    public float windSpeedGlobal;
    public float cachedWindSpeedClient;
    public float windAngleGlobal;
}
