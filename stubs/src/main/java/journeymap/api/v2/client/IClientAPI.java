// Stand-in for JourneyMap's IClientAPI: shows and removes plugin overlays, and reports each surface's view.
package journeymap.api.v2.client;

import journeymap.api.v2.client.display.Context;
import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.client.util.UIState;

public interface IClientAPI {
    void show(MarkerOverlay overlay);

    void remove(MarkerOverlay overlay);

    boolean exists(MarkerOverlay overlay);

    UIState getUIState(Context.UI ui);
}
