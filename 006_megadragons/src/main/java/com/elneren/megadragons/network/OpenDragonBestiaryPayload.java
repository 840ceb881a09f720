/*
 * Defines the field-less payload that tells the client to open its bestiary. The unit codec writes
 * no bytes, and every decode returns the same shared instance.
 */
package com.elneren.megadragons.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenDragonBestiaryPayload() implements CustomPacketPayload {
    public static final Type<OpenDragonBestiaryPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("megadragons", "open_bestiary"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenDragonBestiaryPayload> STREAM_CODEC = StreamCodec.unit(new OpenDragonBestiaryPayload());
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
