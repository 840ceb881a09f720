// Stand-in for Minecraft's ClientLevel: the level the client shows, listing entities and players for rendering.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level implements net.minecraft.world.level.BlockAndTintGetter {
    public ClientLevel() {
        super(true);
    }

    private long dayTime;

    /** The time of day as the server last sent it. */
    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public net.minecraft.world.entity.player.Player getPlayerByUUID(java.util.UUID id) {
        return players().stream().filter(player -> player.getUUID().equals(id)).findFirst().orElse(null);
    }

    private final ClientChunkCache chunkSource = new ClientChunkCache();

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    @Override
    public List<AbstractClientPlayer> players() {
        return super.players().stream()
            .filter(AbstractClientPlayer.class::isInstance)
            .map(AbstractClientPlayer.class::cast)
            .toList();
    }
}
