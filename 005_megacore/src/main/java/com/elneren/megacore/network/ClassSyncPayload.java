/*
 * Sends a bare class id under megacore:class_sync. The codec writes and reads it with the buffer's
 * default string length limit, not the 64-character limit ClassSkillSyncPayload uses for its class
 * id.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClassSyncPayload(String classId) implements CustomPacketPayload {
    public static final Type<ClassSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("megacore", "class_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClassSyncPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> buffer.writeUtf(payload.classId()),
                    buffer -> new ClassSyncPayload(buffer.readUtf()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
