// Stand-in for Minecraft's ClientPacketListener: the client's connection, keeping the online players' entries.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    public void addPlayer(PlayerInfo info) {
        players.put(info.getProfile().getId(), info);
    }

    public void removePlayer(UUID id) {
        players.remove(id);
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return players.values();
    }
}
