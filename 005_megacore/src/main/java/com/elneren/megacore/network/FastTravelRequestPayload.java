/*
 * Carries one location id string as a custom packet payload. The id is bounded to 128 characters
 * both by its constructor and by the UTF read and write limits of its stream codec.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record FastTravelRequestPayload(String locationId)
        implements CustomPacketPayload {
    private static final int MAX_ID_LENGTH = 128;

    public static final CustomPacketPayload.Type<FastTravelRequestPayload>
            TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath(
                    "megacore", "fast_travel_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf,
            FastTravelRequestPayload> STREAM_CODEC =
            StreamCodec.of(FastTravelRequestPayload::encode,
                    FastTravelRequestPayload::decode);

    /**
     * This explicit canonical constructor also runs when decode builds a record, so the check
     * covers received data too. A null id or one longer than MAX_ID_LENGTH throws
     * IllegalArgumentException, while an empty string passes.
     */
    public FastTravelRequestPayload(String locationId) {
        if (locationId == null
                || locationId.length() > MAX_ID_LENGTH) {
            throw new IllegalArgumentException(
                    "Invalid fast-travel request ID");
        }
        this.locationId = locationId;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static FastTravelRequestPayload decode(
            RegistryFriendlyByteBuf buffer
    ) {
        // readUtf with a limit rejects strings longer than 128 characters before the constructor
        // sees them, so oversize input fails during decoding.
        return new FastTravelRequestPayload(
                buffer.readUtf(MAX_ID_LENGTH));
    }

    private static void encode(
            RegistryFriendlyByteBuf buffer,
            FastTravelRequestPayload payload
    ) {
        buffer.writeUtf(payload.locationId(), MAX_ID_LENGTH);
    }
}
