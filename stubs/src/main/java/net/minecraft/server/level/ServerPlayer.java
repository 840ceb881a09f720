// Stand-in for Minecraft's ServerPlayer: a player on the server, with its connection, permissions and received messages.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private final List<Component> received = new ArrayList<>();
    private boolean isChangingDimension;
    private final net.minecraft.stats.ServerRecipeBook recipeBook = new net.minecraft.stats.ServerRecipeBook();

    public net.minecraft.stats.ServerRecipeBook getRecipeBook() { return recipeBook; }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        this(server, level, profile);
    }

    /** Joins at the level's spawn. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    /** Tells the client to open the menu's screen, with the menu's extra data (a stand-in menu without a type has none). */
    @Override
    protected void menuOpened(net.minecraft.world.inventory.AbstractContainerMenu menu, Component title,
            @javax.annotation.Nullable net.minecraft.network.RegistryFriendlyByteBuf extraData) {
        net.minecraft.world.inventory.MenuType<?> type;
        try {
            type = menu.getType();
        } catch (UnsupportedOperationException noType) {
            return;
        }
        byte[] data = extraData == null ? null : new byte[extraData.readableBytes()];
        if (data != null) extraData.getBytes(extraData.readerIndex(), data);
        connection.send(new net.minecraft.network.protocol.game.ClientboundOpenScreenPacket(menu.containerId, type, title, data));
    }

    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    @javax.annotation.Nullable
    private net.minecraft.core.BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;

    /** Sets (or with a null position clears) where this player respawns. */
    public void setRespawnPosition(ResourceKey<Level> dimension, @javax.annotation.Nullable net.minecraft.core.BlockPos pos,
            float angle, boolean forced, boolean sendMessage) {
        this.respawnDimension = pos == null ? Level.OVERWORLD : dimension;
        this.respawnPosition = pos == null ? null : pos.immutable();
        this.respawnAngle = pos == null ? 0.0F : angle;
        this.respawnForced = pos != null && forced;
    }

    @javax.annotation.Nullable
    public net.minecraft.core.BlockPos getRespawnPosition() { return respawnPosition; }

    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }

    public float getRespawnAngle() { return respawnAngle; }

    public boolean isRespawnForced() { return respawnForced; }

    public boolean setGameMode(net.minecraft.world.level.GameType mode) {
        return gameMode.changeGameModeForPlayer(mode);
    }

    /** Declared on the server player as well, where hooks on its creative check land. */
    @Override
    public boolean isCreative() {
        return super.isCreative();
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == net.minecraft.world.level.GameType.SPECTATOR;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /** Moves the player into another level (the level only; the position is kept). */
    public void setServerLevel(ServerLevel level) {
        setLevel(level);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    /** A server tick of this player: PlayerTickEvent.Pre, the player's own tick, its ground contact, the open menu's broadcast, PlayerTickEvent.Post. */
    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        setOnGround(standsOnBlock());
        containerMenu.broadcastChanges();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    /** The server closes the open menu: the client is told to close its screen. */
    @Override
    public void closeContainer() {
        connection.send(new net.minecraft.network.protocol.game.ClientboundContainerClosePacket(containerMenu.containerId));
        doCloseContainer();
    }

    /** Closes the open menu on the server only (the client closed it, or is told apart). */
    public void doCloseContainer() {
        super.closeContainer();
    }

    /** Walking or a plain teleport within the level: the client is sent the new position. */
    @Override
    public void teleportTo(double x, double y, double z) {
        connection.teleport(x, y, z, getYRot(), getXRot());
    }

    /** Whether the feet rest on a block's collision surface (what the client reports with each move). */
    private boolean standsOnBlock() {
        net.minecraft.core.BlockPos below = net.minecraft.core.BlockPos.containing(getX(), getY() - 1.0E-4, getZ());
        net.minecraft.world.phys.shapes.VoxelShape shape = level().getBlockState(below).getCollisionShape(level(), below);
        return !shape.isEmpty() && Math.abs(below.getY() + shape.max(net.minecraft.core.Direction.Axis.Y) - getY()) < 1.0E-4;
    }

    /** One tick of the player, as its connection drives it (the tick counts, as the level counts an entity's). */
    public void doTick() {
        tickCount++;
        tick();
    }

    private final net.minecraft.server.PlayerAdvancements advancements = new net.minecraft.server.PlayerAdvancements();

    public net.minecraft.server.PlayerAdvancements getAdvancements() {
        return advancements;
    }

    /** Sends the offers of an open trade to the client; nothing on the server side reads them back. */
    public void sendMerchantOffers(int containerId, net.minecraft.world.item.trading.MerchantOffers offers, int level,
                                   int xp, boolean showProgress, boolean canRestock) {
    }

    /** Lines shown to this player (chat and action bar) since the last call, oldest first. */
    public List<Component> takeReceivedMessages() {
        List<Component> out = List.copyOf(received);
        received.clear();
        return out;
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        received.add(message);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        displayClientMessage(message, overlay);
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }

    public int getPermissionLevel() {
        return server.getPlayerList().getPermissionLevel(getGameProfile());
    }

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), serverLevel(), getPermissionLevel(), getGameProfile().getName(),
                getName(), server, this);
    }

    /**
     * Becomes the copy of an old player: its respawn point, and everything on an alive transfer; on a death the
     * inventory and experience only under the keepInventory rule, and only the attachments copied on death; then
     * PlayerEvent.Clone.
     */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        if (keepEverything || level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) {
            for (int slot = 0; slot < old.getInventory().getContainerSize(); slot++) {
                getInventory().setItem(slot, old.getInventory().getItem(slot).copy());
            }
            experienceLevel = old.experienceLevel;
            experienceProgress = old.experienceProgress;
            totalExperience = old.totalExperience;
        }
        setRespawnPosition(old.getRespawnDimension(), old.getRespawnPosition(), old.getRespawnAngle(), old.isRespawnForced(), false);
        copyAttachmentsFrom(old, !keepEverything);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(this, old, !keepEverything));
    }

    /** A player travels through teleportTo, so a change of level posts PlayerChangedDimensionEvent. */
    @Override
    public net.minecraft.world.entity.Entity changeDimension(net.minecraft.world.level.portal.DimensionTransition transition) {
        teleportTo(transition.newLevel(), transition.pos().x, transition.pos().y, transition.pos().z,
                transition.yRot(), transition.xRot());
        transition.postDimensionTransition().onTransition(this);
        return this;
    }

    /** Teleports with absolute coordinates; relative flags are not used by this project's callers. */
    public boolean teleportTo(ServerLevel target, double x, double y, double z,
            java.util.Set<net.minecraft.world.entity.RelativeMovement> relative, float yRot, float xRot) {
        teleportTo(target, x, y, z, yRot, xRot);
        return true;
    }

    /**
     * Moves to another level (posting PlayerChangedDimensionEvent; the change completes when the client confirms the
     * teleport) or within this one.
     */
    public void teleportTo(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        ResourceKey<Level> from = level().dimension();
        if (target != level()) {
            isChangingDimension = true;
            level().forgetEntity(this);
            target.addNewPlayer(this);
        }
        connection.teleport(x, y, z, yRot, xRot);
        if (!from.equals(target.dimension())) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from, target.dimension()));
        }
    }

    /** A player may take a portal again 10 ticks after the last one. */
    @Override
    public int getDimensionChangingDelay() {
        return 10;
    }

    public boolean isChangingDimension() {
        return isChangingDimension;
    }

    public void hasChangedDimension() {
        isChangingDimension = false;
    }

    public void setExperienceLevels(int levels) {
        experienceLevel = levels;
    }

    public void setExperiencePoints(int points) {
        int needed = experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9
                : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
        experienceProgress = Math.min(points, needed - 1) / (float) needed;
    }

    /** PvP: this server lets players hurt each other. */
    public boolean canHarmPlayer(Player other) {
        return true;
    }
}
