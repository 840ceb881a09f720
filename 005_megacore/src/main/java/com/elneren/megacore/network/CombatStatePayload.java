/*
 * Carries one entity's combat state as a custom network payload. The stream codec pairs encode and
 * decode, which handle the twelve record fields in one fixed order, so any new field must go into
 * both methods at the same position.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Combat state of one entity for its watchers: the current action with its start time and
 * duration, combo step, locked target (-1 for none), weapon family, contact fraction and motion.
 */
public record CombatStatePayload(int entityId, ResourceLocation dimension, boolean battle, String action,
                                 long startedAt, int duration, int combo, int targetId, String family,
                                 float contact, String motion, boolean offhand) implements CustomPacketPayload {
    /**
     * Caps action, family and motion on both sides: writeUtf refuses a longer string when sending
     * and readUtf refuses it when reading.
     */
    private static final int MAX_TEXT_LENGTH = 64;
    public static final Type<CombatStatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("megacore", "combat_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CombatStatePayload> STREAM_CODEC =
            StreamCodec.of(CombatStatePayload::encode, CombatStatePayload::decode);

    /**
     * Decoding also builds the record through this constructor, so a NaN or infinite contact that
     * arrives from the network is refused just like a bad local value.
     */
    public CombatStatePayload {
        if (dimension == null || action == null || family == null || motion == null || !Float.isFinite(contact))
            throw new IllegalArgumentException("Invalid combat state");
    }

    private static void encode(RegistryFriendlyByteBuf buffer, CombatStatePayload value) {
        buffer.writeVarInt(value.entityId());
        buffer.writeResourceLocation(value.dimension());
        buffer.writeBoolean(value.battle());
        buffer.writeUtf(value.action(), MAX_TEXT_LENGTH);
        // startedAt is a long, so it goes out as a VarLong, which keeps small values to a few
        // bytes.
        buffer.writeVarLong(value.startedAt());
        buffer.writeVarInt(value.duration());
        buffer.writeVarInt(value.combo());
        // The -1 meaning no target costs five bytes as a VarInt, because negative numbers are
        // written as large unsigned values.
        buffer.writeVarInt(value.targetId());
        buffer.writeUtf(value.family(), MAX_TEXT_LENGTH);
        // Written as a plain four-byte float, and the constructor check means it is always finite.
        buffer.writeFloat(value.contact());
        buffer.writeUtf(value.motion(), MAX_TEXT_LENGTH);
        buffer.writeBoolean(value.offhand());
    }

    private static CombatStatePayload decode(RegistryFriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, so this is the wire order of encode.
        return new CombatStatePayload(buffer.readVarInt(), buffer.readResourceLocation(), buffer.readBoolean(),
                buffer.readUtf(MAX_TEXT_LENGTH), buffer.readVarLong(), buffer.readVarInt(), buffer.readVarInt(),
                buffer.readVarInt(), buffer.readUtf(MAX_TEXT_LENGTH), buffer.readFloat(),
                buffer.readUtf(MAX_TEXT_LENGTH), buffer.readBoolean());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
