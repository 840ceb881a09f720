// Stand-in for Desert Storms' StormSettingsButtonHandler: a mixin target only.
package com.BreadRes.DesertStorms.client.gui;

public final class StormSettingsButtonHandler {
    private StormSettingsButtonHandler() {}
}
