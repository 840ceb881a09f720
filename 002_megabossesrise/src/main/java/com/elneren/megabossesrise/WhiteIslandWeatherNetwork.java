/*
 * Sends each player a snapshot of the overworld snowstorm, sandstorm and rain areas on login,
 * dimension change and respawn, and to every online player when the ship location record changes.
 * In other dimensions all three parts are null. The client handler passes the storms to
 * WhiteIslandWeather and the rain to LocalRain. Each optional part travels behind a presence
 * boolean, and readRain must read fields in exactly the order the encoder writes them.
 */
package com.elneren.megabossesrise;

import com.elneren.megabossesrise.client.WhiteIslandWeather;
import com.elneren.megacore.client.LocalRain;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.weather.LocalRainArea;
import com.elneren.megacore.world.road.MainlandBoundary;
import com.elneren.megastart.api.OffshoreIslandRegistry;

import java.util.ArrayList;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class WhiteIslandWeatherNetwork {
    private WhiteIslandWeatherNetwork() {
    }

    /**
     * Mirrors the rain section of the encoder: the four bounds, the fade, the ship flag, then an
     * optional sea block.
     */
    private static LocalRainArea readRain(RegistryFriendlyByteBuf b) {
        int minX = b.readInt();
        int minZ = b.readInt();
        int maxX = b.readInt();
        int maxZ = b.readInt();
        int fade = b.readVarInt();
        boolean shipEnabled = b.readBoolean();
        LocalRainArea.EasternSea sea = null;
        if (b.readBoolean()) {
            double x = b.readDouble();
            double z = b.readDouble();
            // writeCollection puts a VarInt element count in front of the points, and this reads
            // that count back.
            int count = b.readVarInt();
            // The count is checked before any allocation, so a bad packet cannot ask for a huge
            // list; fewer than three points is rejected as well.
            if (count < 3 || count > 256) throw new IllegalArgumentException("Invalid rain coast vertex count");
            var points = new ArrayList<MainlandBoundary.Point>(count);
            for (int i = 0; i < count; i++) points.add(new MainlandBoundary.Point(b.readDouble(), b.readDouble()));
            sea = new LocalRainArea.EasternSea(points, x, z);
        }
        return new LocalRainArea(
                minX, minZ, maxX, maxZ, fade, sea, shipEnabled);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("island-weather-4").playToClient(Snapshot.TYPE, Snapshot.CODEC,
                (p, c) -> {
                    // Each receiver gets the fields from the same packet, so storm and rain state
                    // are updated together.
                    WhiteIslandWeather.receive(p.storm(), p.sandstorm());
                    LocalRain.receive(p.dimension(), p.rain());
                });
    }

    public static void watchLocations() {
        AuthoredLocationAuthority.addListener((server, record) -> {
            // Only changes to the ship location trigger a resend.
            if (!record.key().definitionId().equals(KrakenQuest.SHIP)) return;
            for (var player : server.getPlayerList().getPlayers()) send(player);
        });
    }

    private static void send(ServerPlayer player) {
        // Outside the overworld this and the two lookups below stay null, which sends an empty
        // snapshot and clears the client's weather.
        var site = player.level().dimension() == Level.OVERWORLD
                ? OffshoreIslandRegistry.find(player.serverLevel(), YetiQuest.ISLAND).orElse(null) : null;
        var sand = player.level().dimension() == Level.OVERWORLD
                ? OffshoreIslandRegistry.find(player.serverLevel(), SirokQuest.ISLAND).orElse(null) : null;
        var rain = player.level().dimension() == Level.OVERWORLD
                ? KrakenRain.from(player.serverLevel(), KrakenQuest.site(player.getServer(), KrakenQuest.SHIP))
                : null;
        PacketDistributor.sendToPlayer(player,
                new Snapshot(player.level().dimension().location(),
                        site == null ? null : WhiteIslandStorm.from(site),
                        sand == null ? null : WhiteIslandStorm.from(sand), rain));
    }

    /**
     * Sends right away so the client has weather state from its first tick in the world.
     */
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) send(p);
    }

    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) send(p);
    }

    public static void respawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) send(p);
    }

    public record Snapshot(
            ResourceLocation dimension,
            WhiteIslandStorm storm, WhiteIslandStorm sandstorm,
            LocalRainArea rain) implements CustomPacketPayload {
        /**
         * These shorthand constructors always target the overworld and carry no rain.
         */
        public Snapshot(WhiteIslandStorm storm) {
            this(Level.OVERWORLD.location(), storm, null, null);
        }

        public Snapshot(WhiteIslandStorm storm, WhiteIslandStorm sandstorm) {
            this(Level.OVERWORLD.location(), storm, sandstorm, null);
        }

        public static final Type<Snapshot> TYPE = new Type<>(MegaBossesRise.id("island_weather"));
        /**
         * Decoding builds each storm with the WhiteIslandStorm constructor, so a half size below
         * 48 or above 512 throws; Java evaluates arguments left to right, so the reads follow the
         * write order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeResourceLocation(p.dimension);
                    b.writeBoolean(p.storm != null);
                    if (p.storm != null) {
                        b.writeInt(p.storm.x());
                        b.writeInt(p.storm.z());
                        b.writeVarInt(p.storm.halfWidth());
                        b.writeVarInt(p.storm.halfDepth());
                    }
                    b.writeBoolean(p.sandstorm != null);
                    if (p.sandstorm != null) {
                        b.writeInt(p.sandstorm.x());
                        b.writeInt(p.sandstorm.z());
                        b.writeVarInt(p.sandstorm.halfWidth());
                        b.writeVarInt(p.sandstorm.halfDepth());
                    }
                    b.writeBoolean(p.rain != null);
                    if (p.rain != null) {
                        b.writeInt(p.rain.minX());
                        b.writeInt(p.rain.minZ());
                        b.writeInt(p.rain.maxX());
                        b.writeInt(p.rain.maxZ());
                        b.writeVarInt(p.rain.fade());
                        b.writeBoolean(p.rain.shipEnabled());
                        // A sea outline is optional inside the rain area and has its own presence
                        // flag.
                        b.writeBoolean(p.rain.sea() != null);
                        if (p.rain.sea() != null) {
                            b.writeDouble(p.rain.sea().centerX());
                            b.writeDouble(p.rain.sea().centerZ());
                            b.writeCollection(p.rain.sea().mainland(), (buffer, point) -> {
                                buffer.writeDouble(point.x());
                                buffer.writeDouble(point.z());
                            });
                        }
                    }
                },
                b -> new Snapshot(b.readResourceLocation(),
                        b.readBoolean() ? new WhiteIslandStorm(b.readInt(), b.readInt(), b.readVarInt(), b.readVarInt()) : null,
                        b.readBoolean() ? new WhiteIslandStorm(b.readInt(), b.readInt(), b.readVarInt(), b.readVarInt()) : null,
                        b.readBoolean() ? readRain(b) : null));

        @Override
        public Type<Snapshot> type() {
            return TYPE;
        }
    }

}
