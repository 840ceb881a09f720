/*
 * Carries one translation key as a custom payload, written and read as a string capped at
 * MAX_TEXT_LENGTH characters. The constructor turns a null key into an empty string, so encoding
 * never receives null.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Tells the client to close the NPC dialogue, with the translation key of the reason. */
public record DismissNpcDialoguePayload(String reasonKey) implements CustomPacketPayload {
    private static final int MAX_TEXT_LENGTH = 160;
    public static final Type<DismissNpcDialoguePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("megacore", "dismiss_npc_dialogue"));
    /**
     * The codec is a single string each way, so the wire format is just the capped key.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DismissNpcDialoguePayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> buffer.writeUtf(payload.reasonKey(), MAX_TEXT_LENGTH),
                    buffer -> new DismissNpcDialoguePayload(buffer.readUtf(MAX_TEXT_LENGTH)));

    public DismissNpcDialoguePayload {
        // Null becomes the empty string before anything is sent or stored.
        reasonKey = reasonKey == null ? "" : reasonKey;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
