/*
 * Carries three integers (a container id, a revision and an action code) as a custom packet
 * payload. Its stream codec writes and reads them as VarInts in one fixed order.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record EquipmentTableActionPayload(int containerId, int revision, int action)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<EquipmentTableActionPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "megacore", "equipment_table_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, EquipmentTableActionPayload>
            STREAM_CODEC = StreamCodec.of(
            EquipmentTableActionPayload::encode,
            EquipmentTableActionPayload::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Reads the fields in the exact order encode writes them. All three are VarInts, so swapping
     * two reads would silently mix up containerId, revision and action instead of failing.
     */
    private static EquipmentTableActionPayload decode(
            RegistryFriendlyByteBuf buffer
    ) {
        return new EquipmentTableActionPayload(
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt());
    }

    private static void encode(
            RegistryFriendlyByteBuf buffer,
            EquipmentTableActionPayload payload
    ) {
        // A VarInt takes one byte for values 0–127 and up to five bytes for larger or negative
        // numbers, and no range check is done on any field.
        buffer.writeVarInt(payload.containerId);
        buffer.writeVarInt(payload.revision);
        buffer.writeVarInt(payload.action);
    }
}
