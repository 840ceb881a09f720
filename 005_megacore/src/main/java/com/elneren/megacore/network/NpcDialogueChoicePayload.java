/*
 * Carries an entity id and two short strings, a role id and a choice id, as a custom packet
 * payload. They are encoded as one VarInt followed by two UTF strings.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record NpcDialogueChoicePayload(
        int entityId,
        String roleId,
        String choiceId
) implements CustomPacketPayload {
    /**
     * Shared 160-character limit for both strings. readUtf and writeUtf use it alike, so any
     * string that encodes also decodes.
     */
    private static final int MAX_TEXT_LENGTH = 160;

    public static final CustomPacketPayload.Type<
            NpcDialogueChoicePayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath(
                            "megacore",
                            "npc_dialogue_choice"));

    public static final StreamCodec<
            RegistryFriendlyByteBuf,
            NpcDialogueChoicePayload> STREAM_CODEC =
            StreamCodec.of(
                    NpcDialogueChoicePayload::encode,
                    NpcDialogueChoicePayload::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static NpcDialogueChoicePayload decode(
            RegistryFriendlyByteBuf buffer
    ) {
        // There is no record constructor check, so an empty role or choice id and a negative
        // entity id decode without error. Only the length limit is enforced here.
        return new NpcDialogueChoicePayload(
                buffer.readVarInt(),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH));
    }

    private static void encode(
            RegistryFriendlyByteBuf buffer,
            NpcDialogueChoicePayload payload
    ) {
        buffer.writeVarInt(payload.entityId());
        buffer.writeUtf(payload.roleId(), MAX_TEXT_LENGTH);
        buffer.writeUtf(payload.choiceId(), MAX_TEXT_LENGTH);
    }
}
