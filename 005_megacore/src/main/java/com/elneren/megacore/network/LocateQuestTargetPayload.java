/*
 * Carries one quest id string as a custom packet payload, written and read as UTF with a
 * 256-character limit.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record LocateQuestTargetPayload(String questId)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<LocateQuestTargetPayload>
            TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath(
                    "megacore", "locate_quest_target"));

    public static final StreamCodec<RegistryFriendlyByteBuf,
            LocateQuestTargetPayload> STREAM_CODEC =
            StreamCodec.of(LocateQuestTargetPayload::encode,
                    LocateQuestTargetPayload::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static LocateQuestTargetPayload decode(
            RegistryFriendlyByteBuf buffer
    ) {
        // readUtf(256) throws on a longer string. The id is not otherwise checked, so an empty id
        // decodes.
        return new LocateQuestTargetPayload(
                buffer.readUtf(256));
    }

    private static void encode(
            RegistryFriendlyByteBuf buffer,
            LocateQuestTargetPayload payload
    ) {
        // Encoding an id over 256 characters throws, because writeUtf enforces the same limit that
        // decode uses.
        buffer.writeUtf(
                payload.questId(),
                256);
    }
}
