/*
 * Carries a block position and a recipe id on the megacore:brew_apothecary channel. encode writes
 * the position with writeBlockPos and the id with a 24-character cap, and decode reads them back
 * in that order.
 */
package com.elneren.megacore.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BrewApothecaryPayload(BlockPos pos, String recipeId) implements CustomPacketPayload {
    public static final Type<BrewApothecaryPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("megacore", "brew_apothecary"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BrewApothecaryPayload> STREAM_CODEC =
            StreamCodec.of(BrewApothecaryPayload::encode, BrewApothecaryPayload::decode);

    private static void encode(RegistryFriendlyByteBuf buffer, BrewApothecaryPayload payload) {
        buffer.writeBlockPos(payload.pos());
        // The id must be at most 24 characters. writeUtf throws on a longer string and readUtf(24)
        // rejects longer input, so longer recipe ids cannot be sent.
        buffer.writeUtf(payload.recipeId(), 24);
    }

    private static BrewApothecaryPayload decode(RegistryFriendlyByteBuf buffer) {
        return new BrewApothecaryPayload(buffer.readBlockPos(), buffer.readUtf(24));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
