/*
 * Carries one class id string on the megacore:choose_class channel, written and read with the
 * default UTF-8 cap of 32767 characters.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ChooseClassPayload(String classId) implements CustomPacketPayload {
    public static final Type<ChooseClassPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("megacore", "choose_class"));

    /**
     * Unlike ArcherStancePayload, this record has no compact constructor, so the decoded id
     * reaches callers exactly as received.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChooseClassPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> buffer.writeUtf(payload.classId()),
                    buffer -> new ChooseClassPayload(buffer.readUtf())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
