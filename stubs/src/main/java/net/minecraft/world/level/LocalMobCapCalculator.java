// Stand-in for Minecraft's LocalMobCapCalculator: mob counts around each player near a chunk.
package net.minecraft.world.level;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobCategory;

public class LocalMobCapCalculator {
    private final ChunkMap chunkMap;
    private final Map<ServerPlayer, Map<MobCategory, Integer>> counts = new HashMap<>();

    public LocalMobCapCalculator(ChunkMap chunkMap) {
        this.chunkMap = chunkMap;
    }

    private List<ServerPlayer> getPlayersNear(ChunkPos pos) {
        return chunkMap == null ? List.of() : chunkMap.getPlayersCloseForSpawning(pos);
    }

    public void addMob(ChunkPos pos, MobCategory category) {
        for (ServerPlayer player : getPlayersNear(pos)) {
            counts.computeIfAbsent(player, ignored -> new EnumMap<>(MobCategory.class)).merge(category, 1, Integer::sum);
        }
    }

    /** True when some nearby player still has room for another mob of this category. */
    public boolean canSpawn(MobCategory category, ChunkPos pos) {
        for (ServerPlayer player : getPlayersNear(pos)) {
            if (counts.getOrDefault(player, Map.of()).getOrDefault(category, 0) < category.getMaxInstancesPerChunk()) return true;
        }
        return false;
    }
}
