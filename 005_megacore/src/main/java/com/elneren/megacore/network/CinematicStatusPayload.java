/*
 * Carries a dimension id and an active flag on the megacore:cinematic_status channel, using the
 * same resource-location-then-boolean layout as BossMusicPayload.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CinematicStatusPayload(ResourceLocation dimension, boolean active) implements CustomPacketPayload {
    public static final Type<CinematicStatusPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("megacore", "cinematic_status"));
    /**
     * The encoder reads the record's private fields directly, which the record's own code may do.
     * The decoder must read the location before the boolean to match.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CinematicStatusPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                buffer.writeResourceLocation(value.dimension);
                buffer.writeBoolean(value.active);
            },
            buffer -> new CinematicStatusPayload(buffer.readResourceLocation(), buffer.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
