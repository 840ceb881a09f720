/*
 * Carries a block position, a dimension id and a JourneyMapArrivalResolver.Mode as a custom packet
 * payload. Its codec writes and reads the three fields in that order, using the buffer's built-in
 * BlockPos, ResourceLocation and enum helpers.
 */
package com.elneren.megacore.network;

import com.elneren.megacore.travel.JourneyMapArrivalResolver;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record JourneyMapTeleportRequestPayload(
        BlockPos pos,
        ResourceLocation dimension,
        JourneyMapArrivalResolver.Mode mode
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<
            JourneyMapTeleportRequestPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath(
                            "megacore",
                            "journeymap_teleport_request"));

    public static final StreamCodec<
            RegistryFriendlyByteBuf,
            JourneyMapTeleportRequestPayload
            > STREAM_CODEC = StreamCodec.of(
            JourneyMapTeleportRequestPayload::encode,
            JourneyMapTeleportRequestPayload::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * No range or null checks are done here. readResourceLocation fails on a malformed id, and
     * readEnum fails if the ordinal is outside Mode's constants.
     */
    private static JourneyMapTeleportRequestPayload decode(
            RegistryFriendlyByteBuf buffer
    ) {
        return new JourneyMapTeleportRequestPayload(
                buffer.readBlockPos(),
                buffer.readResourceLocation(),
                buffer.readEnum(
                        JourneyMapArrivalResolver.Mode.class));
    }

    private static void encode(
            RegistryFriendlyByteBuf buffer,
            JourneyMapTeleportRequestPayload payload
    ) {
        // writeBlockPos packs x, y and z into a single long, so coordinates outside the packable
        // range do not round-trip unchanged.
        buffer.writeBlockPos(payload.pos);
        buffer.writeResourceLocation(payload.dimension);
        buffer.writeEnum(payload.mode);
    }
}
