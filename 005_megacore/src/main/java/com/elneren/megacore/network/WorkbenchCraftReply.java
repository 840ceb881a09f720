/*
 * Payload pairing a container id with a WorkbenchCrafting.Status, tagged
 * megacore:workbench_craft_reply.
 */
package com.elneren.megacore.network;

import com.elneren.megacore.crafting.WorkbenchCrafting;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record WorkbenchCraftReply(int containerId, WorkbenchCrafting.Status status) implements CustomPacketPayload {
    public static final Type<WorkbenchCraftReply> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("megacore", "workbench_craft_reply"));
    /**
     * writeEnum sends the status as its ordinal in a varint, and readEnum maps that ordinal back,
     * so both sides need the same order of Status constants.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WorkbenchCraftReply> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
        buf.writeVarInt(payload.containerId);
        buf.writeEnum(payload.status);
    }, buf -> new WorkbenchCraftReply(buf.readVarInt(), buf.readEnum(WorkbenchCrafting.Status.class)));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
