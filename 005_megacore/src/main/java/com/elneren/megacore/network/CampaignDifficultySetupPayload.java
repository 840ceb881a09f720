/*
 * Carries a required flag and the current difficulty id on the megacore:campaign_difficulty_setup
 * channel, written as a boolean and then a string and read back in that order.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CampaignDifficultySetupPayload(boolean required, String currentDifficultyId) implements CustomPacketPayload {
    public static final Type<CampaignDifficultySetupPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("megacore", "campaign_difficulty_setup"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CampaignDifficultySetupPayload> STREAM_CODEC = StreamCodec.of(
            CampaignDifficultySetupPayload::encode,
            CampaignDifficultySetupPayload::decode
    );

    private static void encode(RegistryFriendlyByteBuf buffer, CampaignDifficultySetupPayload payload) {
        buffer.writeBoolean(payload.required());
        // With no explicit cap, writeUtf and readUtf use the default of 32767 characters, so this
        // id is bounded far more loosely than the 24-character recipe id in BrewApothecaryPayload.
        buffer.writeUtf(payload.currentDifficultyId());
    }

    private static CampaignDifficultySetupPayload decode(RegistryFriendlyByteBuf buffer) {
        return new CampaignDifficultySetupPayload(buffer.readBoolean(), buffer.readUtf());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
