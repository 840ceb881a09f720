// Stand-in for JourneyMap's UIManager: owns the minimap.
package journeymap.client.ui;

import journeymap.client.JourneymapClient;
import journeymap.client.ui.minimap.MiniMap;

public class UIManager {
    public static final UIManager INSTANCE = new UIManager();
    private final MiniMap miniMap = new MiniMap(JourneymapClient.getInstance().getActiveMiniMapProperties());

    public MiniMap getMiniMap() {
        return miniMap;
    }
}
