// Stand-in for Minecraft's ServerOpList: adding an entry sets that profile's op level in the player list, removing it drops that level.
package net.minecraft.server.players;

import java.util.Map;
import java.util.UUID;

public class ServerOpList {
    private final Map<UUID, Integer> levels;

    ServerOpList(Map<UUID, Integer> levels) {
        this.levels = levels;
    }

    public void add(ServerOpListEntry entry) {
        levels.put(entry.getUser().getId(), entry.getLevel());
    }

    public void remove(com.mojang.authlib.GameProfile profile) {
        levels.remove(profile.getId());
    }
}
