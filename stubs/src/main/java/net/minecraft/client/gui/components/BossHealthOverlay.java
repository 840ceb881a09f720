// Stand-in for Minecraft's BossHealthOverlay: the boss bars the client shows, by id.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BossHealthOverlay {
    final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    public void update(LerpingBossEvent event) {
        events.put(event.getId(), event);
    }
}
