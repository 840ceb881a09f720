/*
 * Defines the client-bound bestiary snapshot payload, which carries an encountered bitmask and a
 * defeated count. Both ints travel as VarInts, in declaration order.
 */
package com.elneren.megadragons.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DragonBestiarySnapshotPayload(int encounteredMask, int defeatedCount) implements CustomPacketPayload {
    public static final Type<DragonBestiarySnapshotPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("megadragons", "bestiary_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DragonBestiarySnapshotPayload> STREAM_CODEC = StreamCodec.of(DragonBestiarySnapshotPayload::encode, DragonBestiarySnapshotPayload::decode);
    /**
     * The write order must match the read order in decode. A VarInt takes fewer bytes for small
     * non-negative values, but a negative mask, such as one with bit 31 set, always takes five
     * bytes.
     */
    private static void encode(RegistryFriendlyByteBuf buffer, DragonBestiarySnapshotPayload payload) { buffer.writeVarInt(payload.encounteredMask()); buffer.writeVarInt(payload.defeatedCount()); }
    private static DragonBestiarySnapshotPayload decode(RegistryFriendlyByteBuf buffer) { return new DragonBestiarySnapshotPayload(buffer.readVarInt(), buffer.readVarInt()); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
