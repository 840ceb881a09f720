/*
 * Carries the state of up to MAX_SLOTS technique slots. Each slot holds skill and icon ids, a slot
 * index, an input type, several tick timers, a combo phase and a mana cost. The constructor
 * truncates the list to MAX_SLOTS, so encode never writes a count that decode's check would
 * reject, and Slot clamps each field into range. Decode reads the eleven slot fields as
 * constructor arguments in wire order, relying on Java's left-to-right evaluation. The order in
 * encode, in decode and in the Slot components must therefore stay aligned.
 */
package com.elneren.megacore.network;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClassTechniqueSyncPayload(List<Slot> slots) implements CustomPacketPayload {
    public static final int ITEM_SLOTS = 9;
    /**
     * Nine item slots plus three more gives 12. This value caps the decoded count, the stored list
     * and Slot.slotIndex (0..11).
     */
    public static final int MAX_SLOTS = ITEM_SLOTS + 3;
    public static final Type<ClassTechniqueSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("megacore",
                    "class_technique_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClassTechniqueSyncPayload>
            STREAM_CODEC = new StreamCodec<>() {
                @Override
                public ClassTechniqueSyncPayload decode(RegistryFriendlyByteBuf buffer) {
                    int count = buffer.readVarInt();
                    // The count is checked before the ArrayList is sized from it, so a negative or
                    // oversized count fails with DecoderException before any allocation.
                    if (count < 0 || count > MAX_SLOTS) {
                        throw new DecoderException(
                                "Invalid class technique slot count: " + count);
                    }
                    List<Slot> slots = new ArrayList<>(count);
                    for (int index = 0; index < count; index++) {
                        slots.add(new Slot(buffer.readUtf(128), buffer.readUtf(128),
                                buffer.readVarInt(),
                                buffer.readUtf(32), buffer.readVarInt(),
                                buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                                buffer.readVarInt(), buffer.readVarInt(),
                                buffer.readFloat()));
                    }
                    return new ClassTechniqueSyncPayload(slots);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer,
                                   ClassTechniqueSyncPayload payload) {
                    buffer.writeVarInt(payload.slots().size());
                    for (Slot slot : payload.slots()) {
                        buffer.writeUtf(slot.skillId(), 128);
                        buffer.writeUtf(slot.iconId(), 128);
                        buffer.writeVarInt(slot.slotIndex());
                        buffer.writeUtf(slot.inputType(), 32);
                        buffer.writeVarInt(slot.remainingTicks());
                        buffer.writeVarInt(slot.cooldownTicks());
                        buffer.writeVarInt(slot.activeTicks());
                        buffer.writeVarInt(slot.chargeTicks());
                        buffer.writeVarInt(slot.comboPhase());
                        buffer.writeVarInt(slot.castTicks());
                        buffer.writeFloat(slot.manaCost());
                    }
                }
            };

    public ClassTechniqueSyncPayload {
        // Null becomes an empty list, and a longer list keeps only its first MAX_SLOTS entries, so
        // 15 slots become 12. List.copyOf still rejects null elements.
        slots = slots == null ? List.of() : List.copyOf(slots.subList(0,
                Math.min(MAX_SLOTS, slots.size())));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record Slot(String skillId, String iconId, int slotIndex, String inputType,
                       int remainingTicks, int cooldownTicks, int activeTicks,
                       int chargeTicks, int comboPhase, int castTicks, float manaCost) {
        public Slot {
            skillId = skillId == null ? "" : skillId;
            iconId = iconId == null ? "" : iconId;
            slotIndex = Math.clamp(slotIndex, 0, MAX_SLOTS - 1);
            inputType = inputType == null ? "tap" : inputType;
            remainingTicks = Math.max(0, remainingTicks);
            cooldownTicks = Math.max(1, cooldownTicks);
            activeTicks = Math.max(0, activeTicks);
            // castTicks is clamped before chargeTicks because it is chargeTicks' upper bound. For
            // example, castTicks 0 becomes 1, so chargeTicks 5 then becomes 1.
            castTicks = Math.clamp(castTicks, 1, 72_000);
            chargeTicks = Math.clamp(chargeTicks, 0, castTicks);
            comboPhase = Math.clamp(comboPhase, 0, 3);
            // NaN, infinities and negative values all become 0. cooldownTicks, above, is kept at 1
            // or more.
            manaCost = Float.isFinite(manaCost) ? Math.max(0f, manaCost) : 0f;
        }
    }
}
