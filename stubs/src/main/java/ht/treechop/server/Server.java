// Stand-in for TreeChop's server side: per-player chop settings.
package ht.treechop.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.player.Player;

public class Server {
    private static final Server INSTANCE = new Server();
    private final Map<UUID, ChopData> players = new ConcurrentHashMap<>();

    public static Server instance() { return INSTANCE; }

    public ChopData getPlayerChopData(Player player) {
        return players.computeIfAbsent(player.getUUID(), ignored -> new ChopData());
    }

    public static class ChopData {
        private final ChopSettings settings = new ChopSettings();

        public ChopSettings getSettings() { return settings; }
    }

    public static class ChopSettings {
        private boolean choppingEnabled = true;

        public void setChoppingEnabled(boolean choppingEnabled) { this.choppingEnabled = choppingEnabled; }
    }
}
