/*
 * Declares an empty payload type, megacore:request_class_skill_sync, whose codec writes no bytes.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The unit codec writes nothing and always decodes to one shared instance, so the packet carries
 * meaning only through its type id.
 */
public record RequestClassSkillSyncPayload() implements CustomPacketPayload { public static final Type<RequestClassSkillSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("megacore", "request_class_skill_sync")); public static final StreamCodec<RegistryFriendlyByteBuf, RequestClassSkillSyncPayload> STREAM_CODEC = StreamCodec.unit(new RequestClassSkillSyncPayload()); @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }}
