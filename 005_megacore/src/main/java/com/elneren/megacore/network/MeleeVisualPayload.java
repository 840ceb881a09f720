/*
 * Carries the timing and shape of a melee presentation as a custom packet payload: entity id,
 * dimension, start time, duration, contact point, sequence, three floats and a skill id. The
 * compact constructor checks every numeric field. The hand-written codec's decode builds the
 * record through that constructor, so a received payload with bad values throws during decoding. A
 * nine-argument constructor fills the skill with megacore:weapon_swipe.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MeleeVisualPayload(int entityId, ResourceLocation dimension, long startedAt, int duration, int contact,
                                 int sequence, float arc, float roll, float momentum,
                                 ResourceLocation skill)
        implements CustomPacketPayload {
    /** Uses the default weapon swipe skill. */
    public MeleeVisualPayload(
            int entityId,
            ResourceLocation dimension,
            long startedAt,
            int duration,
            int contact,
            int sequence,
            float arc,
            float roll,
            float momentum) {
        this(entityId, dimension, startedAt, duration, contact,
                sequence, arc, roll, momentum,
                ResourceLocation.parse("megacore:weapon_swipe"));
    }

    public static final CustomPacketPayload.Type<MeleeVisualPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.parse("megacore:melee_visual"));
    /**
     * An anonymous StreamCodec replaces StreamCodec.of. decode must read the ten fields in exactly
     * the order encode writes them, with a VarLong for startedAt and plain four-byte floats for
     * arc, roll and momentum.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MeleeVisualPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public MeleeVisualPayload decode(RegistryFriendlyByteBuf buffer) {
                    return new MeleeVisualPayload(
                            buffer.readVarInt(), buffer.readResourceLocation(), buffer.readVarLong(),
                            buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                            buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                            buffer.readResourceLocation());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, MeleeVisualPayload payload) {
                    buffer.writeVarInt(payload.entityId);
                    buffer.writeResourceLocation(payload.dimension);
                    buffer.writeVarLong(payload.startedAt);
                    buffer.writeVarInt(payload.duration);
                    buffer.writeVarInt(payload.contact);
                    buffer.writeVarInt(payload.sequence);
                    buffer.writeFloat(payload.arc);
                    buffer.writeFloat(payload.roll);
                    buffer.writeFloat(payload.momentum);
                    // The skill is written even when the convenience constructor supplied the
                    // default, so every packet carries an explicit skill id.
                    buffer.writeResourceLocation(payload.skill);
                }
            };

    /**
     * Allowed ranges are entityId and startedAt non-negative, duration 0 to 154000, contact 0 to
     * duration and sequence 0 to 31, with each float finite. For example, duration 10 with contact
     * 12 throws, while contact 10 passes.
     */
    public MeleeVisualPayload {
        // Reject out-of-range timing values and non-finite angles.
        if (entityId < 0 || startedAt < 0L || duration < 0
                || duration > 154_000 || contact < 0
                || contact > duration || sequence < 0
                || sequence > 31 || !Float.isFinite(arc)
                || !Float.isFinite(roll)
                || !Float.isFinite(momentum)) {
            throw new IllegalArgumentException("Invalid melee presentation");
        }
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
