// Stand-in for JourneyMap's common mod instance: only the members this project calls.
package journeymap.common;

import journeymap.common.network.PacketHandler;

public class Journeymap {
    private static final Journeymap INSTANCE = new Journeymap();
    private final PacketHandler packetHandler = new PacketHandler();

    public static Journeymap getInstance() {
        return INSTANCE;
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }
}
