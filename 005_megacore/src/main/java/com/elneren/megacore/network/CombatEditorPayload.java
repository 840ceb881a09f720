/*
 * Carries a combat file between editor and server: a save flag, the file's resource location, its
 * full text (up to 262144 characters), a revision string of up to 64 and a message of up to 2048.
 * Encode and decode use the same field order and the same limits, and a string over its limit
 * fails on either side.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CombatEditorPayload(boolean save, ResourceLocation file, String text, String revision, String message)
        implements CustomPacketPayload {
    public static final Type<CombatEditorPayload> TYPE = new Type<>(ResourceLocation.parse("megacore:combat_editor"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CombatEditorPayload> STREAM_CODEC =
            new StreamCodec<>() {
                public CombatEditorPayload decode(RegistryFriendlyByteBuf b) {
                    return new CombatEditorPayload(b.readBoolean(), b.readResourceLocation(),
                            b.readUtf(262144), b.readUtf(64), b.readUtf(2048));
                }
                public void encode(RegistryFriendlyByteBuf b, CombatEditorPayload p) {
                    // writeResourceLocation and writeUtf return the buffer, so the remaining
                    // writes chain in the same order decode reads them.
                    b.writeBoolean(p.save); b.writeResourceLocation(p.file)
                            .writeUtf(p.text, 262144).writeUtf(p.revision, 64)
                            .writeUtf(p.message, 2048);
                }
            };
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
