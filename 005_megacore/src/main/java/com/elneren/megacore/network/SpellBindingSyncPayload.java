/*
 * Sends the spell-binding offers for one container and revision under megacore:spell_binding_sync.
 * Each offer has an id, cost, requirement, lapis count, and bound and available flags. The codec
 * caps the list at 512 offers on decode, and the constructor caps it again when a payload is
 * built.
 */
package com.elneren.megacore.network;

import com.elneren.megacore.spell.SpellBindingMenu;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * offers is held as an immutable copy; containerId and revision pass through unchecked.
 */
public record SpellBindingSyncPayload(int containerId, int revision, List<SpellBindingMenu.Offer> offers) implements CustomPacketPayload {
    public static final Type<SpellBindingSyncPayload> TYPE = new Type<>(ResourceLocation.parse("megacore:spell_binding_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SpellBindingSyncPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override public SpellBindingSyncPayload decode(RegistryFriendlyByteBuf buffer) {
            int container = buffer.readVarInt(); int revision = buffer.readVarInt(); int count = buffer.readVarInt();
            // The count is checked before any offer is read. A negative or oversized count fails
            // with Netty's DecoderException, while the constructor's own limit throws
            // IllegalArgumentException.
            if (count < 0 || count > 512) throw new DecoderException("Invalid binding offer count");
            ArrayList<SpellBindingMenu.Offer> offers = new ArrayList<>();
            // The Offer arguments are read left to right, in the order encode writes them.
            for (int i = 0; i < count; i++) offers.add(new SpellBindingMenu.Offer(buffer.readUtf(128), buffer.readVarInt(),
                    buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean(), buffer.readBoolean()));
            return new SpellBindingSyncPayload(container, revision, List.copyOf(offers));
        }
        @Override public void encode(RegistryFriendlyByteBuf buffer, SpellBindingSyncPayload payload) {
            buffer.writeVarInt(payload.containerId()); buffer.writeVarInt(payload.revision()); buffer.writeVarInt(payload.offers().size());
            for (SpellBindingMenu.Offer offer : payload.offers()) {
                // Offer ids are capped at 128 characters on both sides.
                buffer.writeUtf(offer.id(), 128); buffer.writeVarInt(offer.cost()); buffer.writeVarInt(offer.requirement());
                buffer.writeVarInt(offer.lapis()); buffer.writeBoolean(offer.bound()); buffer.writeBoolean(offer.available());
            }
        }
    };
    /**
     * The size is checked before copying, so 513 offers fail; List.copyOf then rejects null
     * offers.
     */
    public SpellBindingSyncPayload { if (offers.size() > 512) throw new IllegalArgumentException("Too many binding offers"); offers = List.copyOf(offers); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
