/*
 * Carries a single difficulty id string on the megacore:choose_campaign_difficulty channel. The
 * codec writes and reads it with the default UTF-8 cap of 32767 characters.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ChooseCampaignDifficultyPayload(String difficultyId) implements CustomPacketPayload {
    public static final Type<ChooseCampaignDifficultyPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("megacore", "choose_campaign_difficulty"));
    /**
     * The record has no checks, so any string within the cap decodes into a payload unchanged.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChooseCampaignDifficultyPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.writeUtf(payload.difficultyId()),
            buffer -> new ChooseCampaignDifficultyPayload(buffer.readUtf())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
