/*
 * Network payload that carries one quest id string under the megacore:track_quest type.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TrackQuestPayload(String questId) implements CustomPacketPayload {
    public static final Type<TrackQuestPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("megacore", "track_quest"));
    /**
     * Encoding and decoding must mirror each other, one UTF string each way, so any added field
     * needs both lambdas changed in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TrackQuestPayload> STREAM_CODEC = StreamCodec.of((buffer, payload) -> buffer.writeUtf(payload.questId()), buffer -> new TrackQuestPayload(buffer.readUtf()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
