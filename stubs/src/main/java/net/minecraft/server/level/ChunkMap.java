// Stand-in for Minecraft's ChunkMap: the players near each chunk of a server level, and which players track each entity.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

public class ChunkMap {
    private final ServerLevel level;
    /** Each tracked entity: the players tracking it and the place last sent to them. */
    private final Map<Entity, Tracked> tracked = new LinkedHashMap<>();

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

    /**
     * Once a tick: a player of the level within an entity's tracking range (its type's, in chunks, horizontally) starts
     * tracking it: the client gets the entity (type, id, UUID, place, then its data), the entity is seen by the player and
     * PlayerEvent.StartTracking is posted; the entity's moves and changed data then go to its players, and when it leaves
     * their range or the level, or is removed, their clients remove it. First the chunks that came into a player's view
     * are generated.
     */
    public void tick() {
        List.copyOf(level.players()).forEach(this::move);
        for (Entity entity : level.getAllEntities()) {
            if (entity.isRemoved() || entity.getType() == null) continue;
            Tracked entry = tracked.computeIfAbsent(entity, ignored -> new Tracked());
            Map<Integer, Object> changed = entity.getEntityData().pack(false);
            boolean moved = !entity.position().equals(entry.sentAt) || entity.getYRot() != entry.yRot || entity.getXRot() != entry.xRot;
            for (ServerPlayer player : entry.players) {
                if (moved) player.connection.send(new ClientboundTeleportEntityPacket(entity));
                if (changed != null) player.connection.send(new ClientboundSetEntityDataPacket(entity.getId(), changed));
            }
            entry.sentAt = entity.position();
            entry.yRot = entity.getYRot();
            entry.xRot = entity.getXRot();
            double range = entity.getType().clientTrackingRange() * 16.0;
            for (ServerPlayer player : List.copyOf(level.players())) {
                double dx = player.getX() - entity.getX(), dz = player.getZ() - entity.getZ();
                boolean inRange = player != entity && !player.isRemoved() && dx * dx + dz * dz <= range * range;
                if (inRange && entry.players.add(player)) {
                    player.connection.send(new ClientboundAddEntityPacket(entity));
                    player.connection.send(new ClientboundSetEntityDataPacket(entity.getId(), entity.getEntityData().pack(true)));
                    entity.startSeenByPlayer(player);
                    net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                            new net.neoforged.neoforge.event.entity.player.PlayerEvent.StartTracking(player, entity));
                } else if (!inRange && entry.players.remove(player)) {
                    stopTracking(entity, player);
                }
            }
        }
        for (Map.Entry<Entity, Tracked> entry : List.copyOf(tracked.entrySet())) {
            Entity entity = entry.getKey();
            boolean gone = entity.isRemoved() || entity.level() != level;
            for (ServerPlayer player : new ArrayList<>(entry.getValue().players)) {
                if (gone || player.isRemoved() || player.level() != level) {
                    entry.getValue().players.remove(player);
                    stopTracking(entity, player);
                }
            }
            if (gone) tracked.remove(entity);
        }
    }

    /** Sends the packet to the players tracking the entity. */
    public void broadcast(Entity entity, net.minecraft.network.protocol.Packet<?> packet) {
        Tracked entry = tracked.get(entity);
        if (entry != null) entry.players.forEach(player -> player.connection.send(packet));
    }

    /** The chunk each player of the level was in at its last check. */
    private final Map<java.util.UUID, ChunkPos> playerChunks = new java.util.HashMap<>();

    /**
     * Once the player has come into another chunk (teleported, or found so by the level's tick), generates in full the
     * chunks within its view distance.
     */
    public void move(ServerPlayer player) {
        ChunkPos at = player.chunkPosition();
        if (at.equals(playerChunks.put(player.getUUID(), at))) return;
        int view = level.getServer().getPlayerList().getViewDistance();
        for (int x = at.x - view; x <= at.x + view; x++) for (int z = at.z - view; z <= at.z + view; z++) level.getChunk(x, z);
    }

    private static void stopTracking(Entity entity, ServerPlayer player) {
        player.connection.send(new ClientboundRemoveEntitiesPacket(entity.getId()));
        entity.stopSeenByPlayer(player);
    }

    private static final class Tracked {
        final Set<ServerPlayer> players = new LinkedHashSet<>();
        Vec3 sentAt;
        float yRot, xRot;
    }
}
