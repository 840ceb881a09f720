/*
 * Sends one combat input action with a sideways and a forward movement value. The constructor runs
 * for decoded packets too. A null action or a NaN or infinite axis throws
 * IllegalArgumentException, and finite axes are clamped to -1..1.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CombatInputPayload(Action action, float sideways, float forward) implements CustomPacketPayload {
    /**
     * readEnum and writeEnum send the constant's ordinal, so reordering or inserting constants
     * changes what an existing number means to the other side.
     */
    public enum Action {ATTACK, GUARD_START, GUARD_END, DODGE, TOGGLE_MODE, LOCK, LOCK_LEFT, LOCK_RIGHT, INNATE_START,
        INNATE_END, MOVER_START, MOVER_END, AIR_JUMP, IDENTITY}

    public static final Type<CombatInputPayload> TYPE = new Type<>(ResourceLocation.parse("megacore:combat_input"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CombatInputPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override public CombatInputPayload decode(RegistryFriendlyByteBuf b) {
                    return new CombatInputPayload(b.readEnum(Action.class), b.readFloat(), b.readFloat());
                }
                @Override public void encode(RegistryFriendlyByteBuf b, CombatInputPayload p) {
                    b.writeEnum(p.action); b.writeFloat(p.sideways); b.writeFloat(p.forward);
                }
            };

    public CombatInputPayload {
        if (action == null || !Float.isFinite(sideways) || !Float.isFinite(forward))
            throw new IllegalArgumentException("Invalid combat input");
        // For example, forward 2.5 becomes 1, while sideways -0.3 stays -0.3.
        sideways = Math.clamp(sideways, -1f, 1f);
        forward = Math.clamp(forward, -1f, 1f);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
