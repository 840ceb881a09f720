/*
 * Carries a dimension id and a playing flag on the megacore:boss_music channel, written as a
 * resource location and then one boolean and read back in that order.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BossMusicPayload(ResourceLocation dimension, boolean playing) implements CustomPacketPayload {

    /**
     * parse splits at the colon, giving namespace megacore and path boss_music, the same result
     * fromNamespaceAndPath would build.
     */
    public static final CustomPacketPayload.Type<BossMusicPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.parse("megacore:boss_music"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BossMusicPayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> { b.writeResourceLocation(p.dimension); b.writeBoolean(p.playing); },
            b -> new BossMusicPayload(b.readResourceLocation(), b.readBoolean())
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

}
