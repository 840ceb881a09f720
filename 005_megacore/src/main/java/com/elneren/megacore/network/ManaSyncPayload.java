/*
 * Sends an entity id and a ManaPool's current and maximum units as three VarInts. decode rebuilds
 * the pool from those two values in the order they were written.
 */
package com.elneren.megacore.network;

import com.elneren.megacore.skills.ManaPool;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ManaSyncPayload(int entityId, ManaPool pool) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ManaSyncPayload> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("megacore", "mana_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ManaSyncPayload> STREAM_CODEC = StreamCodec.of(
        ManaSyncPayload::encode,
        ManaSyncPayload::decode);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    private static ManaSyncPayload decode(RegistryFriendlyByteBuf buffer) {
        // The first VarInt is the entity id. The next two are passed to the ManaPool constructor
        // as read, so encode's order of current then maximum must match that constructor's
        // parameter order.
        return new ManaSyncPayload(
            buffer.readVarInt(),
            new ManaPool(buffer.readVarInt(), buffer.readVarInt()));
    }

    private static void encode(RegistryFriendlyByteBuf buffer, ManaSyncPayload value) {
        buffer.writeVarInt(value.entityId());
        buffer.writeVarInt(value.pool().currentUnits());
        buffer.writeVarInt(value.pool().maximumUnits());
    }
}
