package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A combat training request from the screen: open it, learn a skill, or equip a skill into a slot
 * (an empty skill unequips). The revision is the skill definitions revision the client saw.
 */
public record CombatTrainingRequest(Action action, String slot, String skill, int revision)
        implements CustomPacketPayload {
    private static final int MAX_TEXT_LENGTH = 128;

    /** Sent by ordinal, so new constants belong at the end. */
    public enum Action {OPEN, LEARN, EQUIP}

    public static final Type<CombatTrainingRequest> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("megacore", "combat_training_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CombatTrainingRequest> STREAM_CODEC =
            StreamCodec.of((buffer, value) -> {
                buffer.writeEnum(value.action());
                buffer.writeUtf(value.slot(), MAX_TEXT_LENGTH);
                buffer.writeUtf(value.skill(), MAX_TEXT_LENGTH);
                buffer.writeVarInt(value.revision());
            }, buffer -> new CombatTrainingRequest(buffer.readEnum(Action.class), buffer.readUtf(MAX_TEXT_LENGTH),
                    buffer.readUtf(MAX_TEXT_LENGTH), buffer.readVarInt()));

    public CombatTrainingRequest {
        if (action == null || slot == null || skill == null)
            throw new IllegalArgumentException("Invalid combat training request");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
