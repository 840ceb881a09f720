package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** One applied hit for the attacker's damage numbers: amount, marks, and the contact point. */
public record DamageNumberPayload(int entityId, float damage, boolean weakPoint, boolean critical,
                                  ResourceLocation dimension, double x, double y, double z, long hitId)
        implements CustomPacketPayload {
    public static final Type<DamageNumberPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("megacore", "damage_number"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DamageNumberPayload> STREAM_CODEC =
            StreamCodec.of((buffer, value) -> {
                buffer.writeVarInt(value.entityId());
                buffer.writeFloat(value.damage());
                buffer.writeBoolean(value.weakPoint());
                buffer.writeBoolean(value.critical());
                buffer.writeResourceLocation(value.dimension());
                buffer.writeDouble(value.x());
                buffer.writeDouble(value.y());
                buffer.writeDouble(value.z());
                buffer.writeVarLong(value.hitId());
            }, buffer -> new DamageNumberPayload(buffer.readVarInt(), buffer.readFloat(), buffer.readBoolean(),
                    buffer.readBoolean(), buffer.readResourceLocation(), buffer.readDouble(), buffer.readDouble(),
                    buffer.readDouble(), buffer.readVarLong()));

    /**
     * The client shows a number only for its own dimension, with positive finite damage at a finite
     * point; the server sends nothing else, so anything else is a damaged packet.
     */
    public boolean isValidFor(ResourceLocation currentDimension) {
        return dimension != null && dimension.equals(currentDimension)
                && Float.isFinite(damage) && damage > 0f
                && Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
