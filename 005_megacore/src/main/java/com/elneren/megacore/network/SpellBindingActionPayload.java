/*
 * Carries one spell-binding action under megacore:spell_binding_action: a container id, a revision
 * number, a spell id and a remove flag.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The spell id is written and read with a 128-character cap. The two ints are VarInts, and nothing
 * here checks them.
 */
public record SpellBindingActionPayload(int containerId, int revision, String spell, boolean remove) implements CustomPacketPayload {
    public static final Type<SpellBindingActionPayload> TYPE = new Type<>(ResourceLocation.parse("megacore:spell_binding_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SpellBindingActionPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override public SpellBindingActionPayload decode(RegistryFriendlyByteBuf buffer) {
            // The argument order matches the write order in encode.
            return new SpellBindingActionPayload(buffer.readVarInt(), buffer.readVarInt(), buffer.readUtf(128), buffer.readBoolean());
        }
        @Override public void encode(RegistryFriendlyByteBuf buffer, SpellBindingActionPayload payload) {
            buffer.writeVarInt(payload.containerId()); buffer.writeVarInt(payload.revision());
            buffer.writeUtf(payload.spell(), 128); buffer.writeBoolean(payload.remove());
        }
    };
    /**
     * The spell must parse as a ResourceLocation, so a malformed id throws both when built and
     * when decoded.
     */
    public SpellBindingActionPayload { if (ResourceLocation.tryParse(spell) == null) throw new IllegalArgumentException("Invalid spell id"); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
