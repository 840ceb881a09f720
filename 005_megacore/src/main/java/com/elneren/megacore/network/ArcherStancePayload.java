/*
 * Carries a dimension id and an x, y, z position on the megacore:archer_stance_anchor channel.
 * They are encoded as a resource location followed by three 8-byte doubles and read back in the
 * same order.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ArcherStancePayload(ResourceLocation dimension, double x, double y, double z) implements CustomPacketPayload {
    public static final Type<ArcherStancePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("megacore", "archer_stance_anchor"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ArcherStancePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                buffer.writeResourceLocation(value.dimension());
                buffer.writeDouble(value.x());
                buffer.writeDouble(value.y());
                buffer.writeDouble(value.z());
            },
            buffer -> new ArcherStancePayload(buffer.readResourceLocation(),
                    buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));

    /**
     * Direct construction and decoding both pass through this check, so a null dimension or a NaN
     * or infinite coordinate makes the codec throw instead of yielding a payload.
     */
    public ArcherStancePayload {
        if (dimension == null || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            throw new IllegalArgumentException("Invalid stance anchor");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
