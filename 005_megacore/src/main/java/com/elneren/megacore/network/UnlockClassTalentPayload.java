/*
 * Payload with one talent id string, tagged megacore:unlock_class_talent and serialised as a
 * single UTF-8 string.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/// Client request to unlock a class talent.
public record UnlockClassTalentPayload(String talentId) implements CustomPacketPayload {
    public static final Type<UnlockClassTalentPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("megacore", "unlock_class_talent"));

    /**
     * Decoding passes the read string straight to the canonical constructor; the record adds no
     * checks, so an empty or unknown id reaches whichever handler receives it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UnlockClassTalentPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8,
                    UnlockClassTalentPayload::talentId,
                    UnlockClassTalentPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
