// Stand-in for Minecraft's PlayerList: the players on the server, their op levels, joining and leaving.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Map<UUID, Integer> opLevels = new HashMap<>();
    private int viewDistance = 10;
    private final ServerOpList ops = new ServerOpList(opLevels);

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** A player joins: added to the list and to its level, then PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        java.nio.file.Path file = playerFile(player);
        if (java.nio.file.Files.isRegularFile(file)) { // a player who played here before: as saved when leaving
            try {
                player.load(net.minecraft.nbt.NbtIo.readCompressed(file, net.minecraft.nbt.NbtAccounter.unlimitedHeap()));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException("Cannot read " + file, e);
            }
        }
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        player.serverLevel().addFreshEntity(player);
        player.connection.teleport(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot()); // the client's start
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** A player leaves: PlayerLoggedOutEvent, then removed from its level and the list. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        try { // the player's data is saved as it leaves
            java.nio.file.Files.createDirectories(playerFile(player).getParent());
            net.minecraft.nbt.NbtIo.writeCompressed(player.saveWithoutId(new net.minecraft.nbt.CompoundTag()), playerFile(player));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        player.discard();
        players.remove(player);
        playersByUUID.remove(player.getUUID(), player);
    }

    /**
     * A dead player comes back as a new player at its respawn point (else the level's spawn), on the old one's
     * connection and with its id: restoreFrom the old one (PlayerEvent.Clone), the old one leaves its level and the new one joins,
     * then PlayerRespawnEvent.
     */
    public ServerPlayer respawn(ServerPlayer old, boolean keepAllPlayerData) {
        ServerLevel level = server.getLevel(old.getRespawnDimension());
        if (level == null || old.getRespawnPosition() == null) level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, old.getGameProfile());
        player.setId(old.getId());
        player.connection = old.connection;
        player.connection.player = player;
        player.restoreFrom(old, keepAllPlayerData);
        old.remove(net.minecraft.world.entity.Entity.RemovalReason.KILLED);
        players.set(players.indexOf(old), player);
        playersByUUID.put(player.getUUID(), player);
        level.addNewPlayer(player);
        net.minecraft.core.BlockPos at = old.getRespawnPosition();
        if (at != null) player.connection.teleport(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, old.getRespawnAngle(), 0.0F);
        else player.connection.teleport(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        if (net.neoforged.neoforge.network.registration.NetworkRegistry.localPlayer() == old) {
            net.neoforged.neoforge.network.registration.NetworkRegistry.setLocalPlayer(player);
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, keepAllPlayerData));
        return player;
    }

    /** The player's file in the world's playerdata folder. */
    private java.nio.file.Path playerFile(ServerPlayer player) {
        return server.getWorldPath(net.minecraft.world.level.storage.LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".dat");
    }

    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) remove(player);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        return playersByUUID.get(id);
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public ServerOpList getOps() {
        return ops;
    }

    public void op(GameProfile profile) {
        opLevels.put(profile.getId(), 4);
    }

    public void deop(GameProfile profile) {
        opLevels.remove(profile.getId());
    }

    public boolean isOp(GameProfile profile) {
        return opLevels.containsKey(profile.getId());
    }

    /** The op permission level of a profile, 0 when not an op. */
    public int getPermissionLevel(GameProfile profile) {
        return opLevels.getOrDefault(profile.getId(), 0);
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer player : players) player.sendSystemMessage(message, overlay);
    }

    public int getViewDistance() {
        return viewDistance;
    }

    public void setViewDistance(int viewDistance) {
        this.viewDistance = viewDistance;
    }
}
