/*
 * Builds a working ServerPlayer with no client by giving it a game listener whose outgoing `send`
 * calls drop every packet, while a Netty EmbeddedChannel holds the connection. `create` checks the
 * health, and the constructor places the player, adds it to the level and ticks it 65 times.
 * `close` discards the player and releases the channel, and the caller must call it.
 */
package com.elneren.megadragons.testing;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/** Keeps a real ServerPlayer available without requiring a second Minecraft client. */
public final class NativeCombatTestPlayer implements AutoCloseable{
    private final ServerPlayer player;
    private final EmbeddedChannel channel;

    private NativeCombatTestPlayer(ServerLevel level,GameProfile profile,Vec3 position,double health){
        player = new ServerPlayer(level.getServer(),level,profile,ClientInformation.createDefault());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        channel = new EmbeddedChannel(connection);
        // Both `send` overrides are empty, so packets meant for a client are thrown away.
        player.connection = new ServerGamePacketListenerImpl(level.getServer(),connection,
                player,CommonListenerCookie.createInitial(profile,false)){
            @Override public void send(Packet<?> packet){}
            @Override public void send(Packet<?> packet,PacketSendListener listener){}
        };
        // If setup fails partway, `close` removes the half-built player and frees the channel
        // before the error is rethrown.
        try{
            player.setPos(position);
            player.setGameMode(GameType.SURVIVAL);
            player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
            player.setHealth((float)health);
            level.addNewPlayer(player);
            for(int i=0;i<65;i++) player.tick();
        }catch(RuntimeException | Error failure){
            close();
            throw failure;
        }
    }

    public static NativeCombatTestPlayer create(
            ServerLevel level,GameProfile profile,Vec3 position,double maxHealth){
        // Rejects zero, negative, NaN and infinite values; `isFinite` is false for NaN and for
        // both infinities.
        if(maxHealth <= 0 || !Double.isFinite(maxHealth))
            throw new IllegalArgumentException("Fixture health must be finite and positive");
        return new NativeCombatTestPlayer(level,profile,position,maxHealth);
    }

    public ServerPlayer player(){ return player; }

    @Override
    public void close(){
        try{
            player.stopRiding();
            player.discard();
        }finally{
            // Runs in `finally`, so the channel is released even if removing the player throws.
            channel.finishAndReleaseAll();
        }
    }
}
