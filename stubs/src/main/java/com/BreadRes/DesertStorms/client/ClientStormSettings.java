// Stand-in for Desert Storms' ClientStormSettings: only the members this project calls.
package com.BreadRes.DesertStorms.client;

public final class ClientStormSettings {
    private static final ClientStormSettings INSTANCE = new ClientStormSettings();

    public boolean stormSounds = true;
    public float soundVolume = 1.0f;

    public static ClientStormSettings get() { return INSTANCE; }
}
