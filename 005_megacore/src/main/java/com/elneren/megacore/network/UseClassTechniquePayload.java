/*
 * Payload naming a technique hotbar slot from 0 to 11 and a ClassSkillInputAction. The compact
 * constructor enforces both rules for instances built in code. The hand-written codec checks the
 * raw varints before it constructs anything, so malformed bytes raise a DecoderException rather
 * than an IllegalArgumentException.
 */
package com.elneren.megacore.network;

import com.elneren.megacore.skills.ClassSkillInputAction;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/// Client ability-key input for one of the 12 technique hotbar slots.
public record UseClassTechniquePayload(int slotIndex, ClassSkillInputAction action) implements CustomPacketPayload {
    public static final Type<UseClassTechniquePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("megacore", "use_class_technique"));

    /**
     * Rejects a slot outside 0..11 and a null action; for example, slotIndex 12 or -1 throws here.
     */
    public UseClassTechniquePayload {
        if (slotIndex < 0 || slotIndex >= 12)
            throw new IllegalArgumentException("Technique slot outside hotbar");
        if (action == null)
            throw new IllegalArgumentException("Class technique action cannot be null");
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, UseClassTechniquePayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public UseClassTechniquePayload decode(RegistryFriendlyByteBuf buffer) {
                    int slotIndex = buffer.readVarInt();
                    // The action is sent as its enum ordinal, so reordering or inserting
                    // ClassSkillInputAction constants changes what values encoded by the other
                    // side mean.
                    int actionOrdinal = buffer.readVarInt();
                    if (slotIndex < 0 || slotIndex >= 12)
                        throw new DecoderException("Invalid class technique slot: " + slotIndex);
                    ClassSkillInputAction[] actions = ClassSkillInputAction.values();
                    // The ordinal is bounds-checked before indexing; with three constants, ordinal
                    // 3 fails here instead of throwing ArrayIndexOutOfBoundsException.
                    if (actionOrdinal < 0 || actionOrdinal >= actions.length)
                        throw new DecoderException("Invalid class technique action: " + actionOrdinal);
                    return new UseClassTechniquePayload(slotIndex, actions[actionOrdinal]);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, UseClassTechniquePayload payload) {
                    // The write order, slot then action, must match the read order in decode.
                    buffer.writeVarInt(payload.slotIndex());
                    buffer.writeVarInt(payload.action().ordinal());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
