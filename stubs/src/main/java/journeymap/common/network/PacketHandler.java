// Stand-in for JourneyMap's server packet handler: only the members this project calls.
package journeymap.common.network;

import journeymap.common.network.model.Location;
import journeymap.common.util.JourneyMapTeleport;

import net.minecraft.server.level.ServerPlayer;

public class PacketHandler {
    private final JourneyMapTeleport teleport = new JourneyMapTeleport();

    /** A player's map teleport request: JourneyMap's teleport moves the player from its level to the location. */
    public void handleTeleportPacket(ServerPlayer player, Location location) {
        teleport.teleportEntity(player.serverLevel(), player, location);
    }
}
