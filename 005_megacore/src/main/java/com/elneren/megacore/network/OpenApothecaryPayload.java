/*
 * Message that opens the apothecary screen for one block, carrying the block's position and a
 * water amount.
 */
package com.elneren.megacore.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenApothecaryPayload(BlockPos pos, int water) implements CustomPacketPayload {
    /**
     * Channel ID in the megacore namespace; both sides use it to match this payload to its codec.
     */
    public static final Type<OpenApothecaryPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("megacore", "open_apothecary"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenApothecaryPayload> STREAM_CODEC =
        StreamCodec.of(OpenApothecaryPayload::encode, OpenApothecaryPayload::decode);

    private static void encode(RegistryFriendlyByteBuf buffer, OpenApothecaryPayload payload) {
        // The position is written first and the water second, as a VarInt; decode reads them back
        // in the same order, and neither side checks the water value's range.
        buffer.writeBlockPos(payload.pos());
        buffer.writeVarInt(payload.water());
    }

    private static OpenApothecaryPayload decode(RegistryFriendlyByteBuf buffer) {
        return new OpenApothecaryPayload(buffer.readBlockPos(), buffer.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
