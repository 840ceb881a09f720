/*
 * Identifies an NPC dialogue to close, by the entity's numeric id and a role id. The fields travel
 * as a VarInt followed by the string, in that order. The role id is capped at MAX_TEXT_LENGTH
 * (160) on both write and read, so a longer role id fails either way.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CloseNpcDialoguePayload(int entityId, String roleId) implements CustomPacketPayload {
    private static final int MAX_TEXT_LENGTH = 160;
    public static final CustomPacketPayload.Type<CloseNpcDialoguePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("megacore", "close_npc_dialogue"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloseNpcDialoguePayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeVarInt(payload.entityId());
                buffer.writeUtf(payload.roleId(), MAX_TEXT_LENGTH);
            }, buffer -> new CloseNpcDialoguePayload(buffer.readVarInt(), buffer.readUtf(MAX_TEXT_LENGTH)));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
