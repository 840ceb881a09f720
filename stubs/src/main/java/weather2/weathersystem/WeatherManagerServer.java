// Stand-in for Weather2's WeatherManagerServer: a mixin target only.
package weather2.weathersystem;

public class WeatherManagerServer {
    public void tick() {}
}
