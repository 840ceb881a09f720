/*
 * Carries one entity's trophy timer state on the megacore:active_trophy_sync channel: an entity
 * id, an item id string, and remaining and total tick counts for a cooldown phase and an active
 * phase. The composite codec writes the six fields in declaration order and rebuilds the record
 * through its canonical constructor.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ActiveTrophySyncPayload(
        int entityId,
        String itemId,
        int remainingCooldownTicks,
        int cooldownTicks,
        int remainingActiveTicks,
        int activeTicks
) implements CustomPacketPayload {
    public static final Type<ActiveTrophySyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("megacore", "active_trophy_sync"));

    /**
     * Field order here is the wire order. The item id uses the default UTF-8 length cap, and each
     * tick count is a VarInt, so values under 128 take one byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ActiveTrophySyncPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ActiveTrophySyncPayload::entityId,
            ByteBufCodecs.STRING_UTF8, ActiveTrophySyncPayload::itemId,
            ByteBufCodecs.VAR_INT, ActiveTrophySyncPayload::remainingCooldownTicks,
            ByteBufCodecs.VAR_INT, ActiveTrophySyncPayload::cooldownTicks,
            ByteBufCodecs.VAR_INT, ActiveTrophySyncPayload::remainingActiveTicks,
            ByteBufCodecs.VAR_INT, ActiveTrophySyncPayload::activeTicks,
            ActiveTrophySyncPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
