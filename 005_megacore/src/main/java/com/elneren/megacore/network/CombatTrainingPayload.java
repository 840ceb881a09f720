/*
 * Sends combat training state as a custom payload, flattening CombatTrainingData's learned list
 * and its equipped and charge maps into sections that each start with a count. Encode and decode
 * must keep the same field order. Decode checks each count before its loop, rebuilds the data
 * object, and passes everything through the compact constructor. That constructor rejects null
 * strings and turns a missing status tag into an empty one.
 */
package com.elneren.megacore.network;

import com.elneren.megacore.combat.CombatTrainingData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Combat training state for the client: definitions JSON (empty when unchanged), the player's
 * training data, whether to open the screen (with the manual that opened it), the passive slot
 * count and the status timers.
 */
public record CombatTrainingPayload(int revision, String definitions, CombatTrainingData data, boolean open,
                                    String book, int passiveSlots, CompoundTag status) implements CustomPacketPayload {
    /**
     * 1 << 21 is 2,097,152 characters, which leaves room for the whole definitions JSON in one
     * string, while the shorter fields use the 256 cap.
     */
    private static final int MAX_DEFINITIONS_LENGTH = 1 << 21;
    private static final int MAX_TEXT_LENGTH = 256;
    public static final Type<CombatTrainingPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("megacore", "combat_training"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CombatTrainingPayload> STREAM_CODEC =
            StreamCodec.of(CombatTrainingPayload::encode, CombatTrainingPayload::decode);

    public CombatTrainingPayload {
        if (definitions == null || data == null || book == null)
            throw new IllegalArgumentException("Invalid combat training payload");
        // Callers that pass null and decoded packets whose NBT read yields null both end up with
        // an empty tag, so encode always has a tag to write.
        status = status == null ? new CompoundTag() : status;
    }

    private static void encode(RegistryFriendlyByteBuf buffer, CombatTrainingPayload value) {
        buffer.writeVarInt(value.revision());
        buffer.writeUtf(value.definitions(), MAX_DEFINITIONS_LENGTH);
        CombatTrainingData data = value.data();
        // Each section is a VarInt count followed by its entries, and for the maps the key is
        // written before the value, matching the read order in decode.
        buffer.writeVarInt(data.learned().size());
        for (String skill : data.learned()) buffer.writeUtf(skill, MAX_TEXT_LENGTH);
        buffer.writeVarInt(data.equipped().size());
        for (var entry : data.equipped().entrySet()) {
            buffer.writeUtf(entry.getKey(), MAX_TEXT_LENGTH);
            buffer.writeUtf(entry.getValue(), MAX_TEXT_LENGTH);
        }
        buffer.writeVarInt(data.charges().size());
        for (var entry : data.charges().entrySet()) {
            buffer.writeUtf(entry.getKey(), MAX_TEXT_LENGTH);
            buffer.writeFloat(entry.getValue());
        }
        buffer.writeBoolean(value.open());
        buffer.writeUtf(value.book(), MAX_TEXT_LENGTH);
        buffer.writeVarInt(value.passiveSlots());
        buffer.writeNbt(value.status());
    }

    private static CombatTrainingPayload decode(RegistryFriendlyByteBuf buffer) {
        int revision = buffer.readVarInt();
        String definitions = buffer.readUtf(MAX_DEFINITIONS_LENGTH);
        // CombatTrainingData bounds the sizes; the counts are checked here before anything is read.
        int learnedCount = count(buffer, 512);
        // learnedCount is already at most 512, so this initial capacity stays small.
        List<String> learned = new ArrayList<>(learnedCount);
        for (int i = 0; i < learnedCount; i++) learned.add(buffer.readUtf(MAX_TEXT_LENGTH));
        int equippedCount = count(buffer, 24);
        Map<String, String> equipped = new LinkedHashMap<>();
        // Arguments evaluate left to right, so the key is read before the value. A repeated key
        // replaces the earlier entry, which leaves the map with fewer entries than the count.
        for (int i = 0; i < equippedCount; i++) equipped.put(buffer.readUtf(MAX_TEXT_LENGTH), buffer.readUtf(MAX_TEXT_LENGTH));
        int chargeCount = count(buffer, 256);
        Map<String, Float> charges = new LinkedHashMap<>();
        for (int i = 0; i < chargeCount; i++) charges.put(buffer.readUtf(MAX_TEXT_LENGTH), buffer.readFloat());
        CombatTrainingData data = new CombatTrainingData(learned, equipped, charges);
        boolean open = buffer.readBoolean();
        String book = buffer.readUtf(MAX_TEXT_LENGTH);
        int passiveSlots = buffer.readVarInt();
        // readNbt can return null, and the constructor then substitutes an empty tag.
        CompoundTag status = buffer.readNbt();
        return new CombatTrainingPayload(revision, definitions, data, open, book, passiveSlots, status);
    }

    /**
     * Also rejects negative values, since readVarInt can produce one. For example, a learned count
     * of 600 against the limit of 512 throws before any skill string is read, which stops the
     * whole packet.
     */
    private static int count(RegistryFriendlyByteBuf buffer, int max) {
        int count = buffer.readVarInt();
        if (count < 0 || count > max) throw new IllegalArgumentException("Invalid combat training count: " + count);
        return count;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
