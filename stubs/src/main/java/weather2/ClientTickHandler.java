// Stand-in for Weather2's ClientTickHandler: only the members this project calls.
package weather2;

import weather2.weathersystem.WeatherManagerClient;

public final class ClientTickHandler {
    private static WeatherManagerClient weatherManager;

    private ClientTickHandler() {}

    public static WeatherManagerClient getClientWeather() { return weatherManager; }
}
