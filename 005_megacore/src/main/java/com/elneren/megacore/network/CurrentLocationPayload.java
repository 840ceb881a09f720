/*
 * Carries a dimension string and a location name key as a custom payload. Both are written and
 * read as strings of at most MAX_TEXT_LENGTH characters, dimension first. The constructor turns
 * null into an empty string, so the encoder never receives null.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Name key of the committed location a player stands in; an empty key means none. */
public record CurrentLocationPayload(String dimension, String nameKey) implements CustomPacketPayload {
    /**
     * Shared by writer and reader; a longer string is rejected by the buffer on either side.
     */
    private static final int MAX_TEXT_LENGTH = 256;
    public static final Type<CurrentLocationPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("megacore", "current_location"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CurrentLocationPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeUtf(payload.dimension(), MAX_TEXT_LENGTH);
                buffer.writeUtf(payload.nameKey(), MAX_TEXT_LENGTH);
            }, buffer -> new CurrentLocationPayload(buffer.readUtf(MAX_TEXT_LENGTH), buffer.readUtf(MAX_TEXT_LENGTH)));

    public CurrentLocationPayload {
        // Replacing null here keeps writeUtf from being handed null and gives a single
        // representation for no value.
        dimension = dimension == null ? "" : dimension;
        nameKey = nameKey == null ? "" : nameKey;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
