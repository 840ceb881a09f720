/*
 * Describes one skill cast on an entity: its dimension, skill id, start time, duration, mode and
 * phase. It uses a hand-written codec, and range checks in the constructor.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Fields travel in declaration order: entityId, duration, mode and phase as VarInts, and startedAt
 * as a VarLong.
 */
public record SkillCastVisualPayload(int entityId, ResourceLocation dimension, ResourceLocation skill, long startedAt, int duration, int mode, int phase) implements CustomPacketPayload {
    public static final Type<SkillCastVisualPayload> TYPE = new Type<>(ResourceLocation.parse("megacore:skill_cast_visual"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SkillCastVisualPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override public SkillCastVisualPayload decode(RegistryFriendlyByteBuf buffer) {
            // The arguments are read left to right, matching the write order in encode.
            return new SkillCastVisualPayload(buffer.readVarInt(), buffer.readResourceLocation(), buffer.readResourceLocation(),
                    buffer.readVarLong(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt());
        }
        @Override public void encode(RegistryFriendlyByteBuf buffer, SkillCastVisualPayload payload) {
            buffer.writeVarInt(payload.entityId); buffer.writeResourceLocation(payload.dimension);
            buffer.writeResourceLocation(payload.skill); buffer.writeVarLong(payload.startedAt);
            buffer.writeVarInt(payload.duration); buffer.writeVarInt(payload.mode); buffer.writeVarInt(payload.phase);
        }
    };
    /**
     * decode goes through this constructor, so out-of-range values fail here. entityId and
     * startedAt must be non-negative, duration must be 0 to 72000, and mode and phase must each be
     * 0, 1 or 2; a phase of 3, for example, throws.
     */
    public SkillCastVisualPayload { if (entityId < 0 || startedAt < 0 || duration < 0 || duration > 72_000
            || mode < 0 || mode > 2 || phase < 0 || phase > 2) throw new IllegalArgumentException("Invalid owned cast presentation"); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
