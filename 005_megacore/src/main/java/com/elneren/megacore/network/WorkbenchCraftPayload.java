/*
 * Payload carrying a container id, a state id and a recipe ResourceLocation, tagged
 * megacore:workbench_craft and encoded as two varints followed by the location.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record WorkbenchCraftPayload(int containerId, int stateId, ResourceLocation recipe) implements CustomPacketPayload {
    public static final Type<WorkbenchCraftPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("megacore", "workbench_craft"));
    /**
     * decode reads containerId, stateId and then recipe, matching the order of these writes. Java
     * evaluates constructor arguments left to right, which keeps the two varints from swapping.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WorkbenchCraftPayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
        buf.writeVarInt(payload.containerId);
        buf.writeVarInt(payload.stateId);
        buf.writeResourceLocation(payload.recipe);
    }, buf -> new WorkbenchCraftPayload(buf.readVarInt(), buf.readVarInt(), buf.readResourceLocation()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
