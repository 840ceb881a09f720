// Stand-in for JourneyMap's client: its settings objects and whether it finished starting.
package journeymap.client;

import journeymap.client.properties.CoreProperties;
import journeymap.client.properties.FullMapProperties;
import journeymap.client.properties.MiniMapProperties;

import net.minecraft.client.Minecraft;

public class JourneymapClient {
    private static final JourneymapClient INSTANCE = new JourneymapClient();
    private final CoreProperties coreProperties = new CoreProperties();
    private final FullMapProperties fullMapProperties = new FullMapProperties();
    private final MiniMapProperties miniMapProperties1 = new MiniMapProperties(1);
    private final MiniMapProperties miniMapProperties2 = new MiniMapProperties(2);
    private boolean initialized;
    private int saves;

    public static JourneymapClient getInstance() {
        return INSTANCE;
    }

    private final StateHandler stateHandler = new StateHandler();

    public StateHandler getStateHandler() {
        return stateHandler;
    }

    /** Whether the server the client is on runs JourneyMap too. */
    public static class StateHandler {
        private boolean journeyMapServerConnection;

        public boolean isJourneyMapServerConnection() {
            return journeyMapServerConnection;
        }
    }

    public Boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public CoreProperties getCoreProperties() {
        return coreProperties;
    }

    public FullMapProperties getFullMapProperties() {
        return fullMapProperties;
    }

    public MiniMapProperties getMiniMapProperties1() {
        return miniMapProperties1;
    }

    public MiniMapProperties getMiniMapProperties2() {
        return miniMapProperties2;
    }

    public MiniMapProperties getActiveMiniMapProperties() {
        return miniMapProperties2.isActive() && !miniMapProperties1.isActive() ? miniMapProperties2 : miniMapProperties1;
    }

    /** The game's render distance in chunks. */
    public int getGameRenderDistance() {
        return Minecraft.getInstance().options.getEffectiveRenderDistance();
    }

    /**
     * This stub only counts calls, which saves() reports; JourneyMap's client writes its settings
     * to disk here.
     */
    public void saveConfigProperties() {
        saves++;
    }

    public int saves() {
        return saves;
    }
}
