/*
 * Payload with no fields, where the megacore:use_active_trophy type is the whole message.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record UseActiveTrophyPayload() implements CustomPacketPayload {
    public static final Type<UseActiveTrophyPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("megacore", "use_active_trophy"));
    /**
     * The unit codec writes no bytes and decoding returns this one shared instance, which works
     * because the record holds no state.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UseActiveTrophyPayload> STREAM_CODEC = StreamCodec.unit(new UseActiveTrophyPayload());
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
