// Stand-in for Minecraft's ChunkMap: the players near each chunk of a server level.
package net.minecraft.server.level;

import java.util.List;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** Players within 128 blocks (horizontally) of the chunk's middle. */
    public List<ServerPlayer> getPlayersCloseForSpawning(ChunkPos chunk) {
        return level.players().stream()
                .filter(player -> Math.abs(player.blockPosition().getX() - chunk.getMiddleBlockX()) <= 128
                        && Math.abs(player.blockPosition().getZ() - chunk.getMiddleBlockZ()) <= 128)
                .toList();
    }
}
