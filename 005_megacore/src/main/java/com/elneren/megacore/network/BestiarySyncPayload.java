/*
 * Carries a list of bestiary entries on the megacore:bestiary_sync channel, each with string ids
 * and translation keys, two sort orders, an accent colour and three flags. encode writes a VarInt
 * count and then every entry field by field. decode checks the count, reads the fields in the same
 * order and builds a new record, whose constructor keeps an unmodifiable copy of the list.
 */
package com.elneren.megacore.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BestiarySyncPayload(List<Entry> entries) implements CustomPacketPayload {
    /**
     * Upper bound on the count decode accepts. encode writes any list size, so senders must keep
     * to 512 entries or fewer for the payload to read back.
     */
    private static final int MAX_ENTRIES = 512;
    /**
     * These caps apply on both sides: writeUtf throws when a string is longer than its cap and
     * readUtf rejects longer input, so every entry string must fit its cap.
     */
    private static final int MAX_ID_LENGTH = 256;
    private static final int MAX_KIND_LENGTH = 32;
    private static final int MAX_RANK_LENGTH = 32;
    private static final int MAX_KEY_LENGTH = 256;

    public static final Type<BestiarySyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("megacore", "bestiary_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BestiarySyncPayload> STREAM_CODEC = StreamCodec.of(
            BestiarySyncPayload::encode,
            BestiarySyncPayload::decode
    );

    public BestiarySyncPayload {
        // List.copyOf gives an unmodifiable snapshot and throws on a null list or element, so
        // later changes to the caller's list do not reach the payload.
        entries = List.copyOf(entries);
    }

    private static void encode(RegistryFriendlyByteBuf buffer, BestiarySyncPayload payload) {
        buffer.writeVarInt(payload.entries().size());
        payload.entries().forEach(entry -> {
            buffer.writeUtf(entry.id(), MAX_ID_LENGTH);
            buffer.writeUtf(entry.collection(), MAX_ID_LENGTH);
            buffer.writeUtf(entry.collectionTitleKey(), MAX_KEY_LENGTH);
            buffer.writeVarInt(entry.collectionSortOrder());
            // A fixed four-byte int keeps colours with high alpha bits, which are negative as
            // ints, at four bytes; as a VarInt they would take five.
            buffer.writeInt(entry.accentColor());
            buffer.writeUtf(entry.kind(), MAX_KIND_LENGTH);
            buffer.writeUtf(entry.rank(), MAX_RANK_LENGTH);
            buffer.writeVarInt(entry.sortOrder());
            buffer.writeUtf(entry.titleKey(), MAX_KEY_LENGTH);
            buffer.writeUtf(entry.summaryKey(), MAX_KEY_LENGTH);
            buffer.writeUtf(entry.detailsKey(), MAX_KEY_LENGTH);
            buffer.writeUtf(entry.icon(), MAX_KEY_LENGTH);
            buffer.writeUtf(entry.portrait(), MAX_KEY_LENGTH);
            buffer.writeBoolean(entry.defeatTracked());
            buffer.writeBoolean(entry.encountered());
            buffer.writeBoolean(entry.defeated());
        });
    }

    private static BestiarySyncPayload decode(RegistryFriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        // The count is checked before the list is allocated, so a corrupt or huge count fails here
        // without a large allocation.
        if (size < 0 || size > MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid bestiary entry count: " + size);
        }

        List<Entry> entries = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            // Constructor arguments are evaluated left to right, so these reads follow the exact
            // order encode writes. Adding or moving a field means changing both methods together.
            entries.add(new Entry(
                    buffer.readUtf(MAX_ID_LENGTH),
                    buffer.readUtf(MAX_ID_LENGTH),
                    buffer.readUtf(MAX_KEY_LENGTH),
                    buffer.readVarInt(),
                    buffer.readInt(),
                    buffer.readUtf(MAX_KIND_LENGTH),
                    buffer.readUtf(MAX_RANK_LENGTH),
                    buffer.readVarInt(),
                    buffer.readUtf(MAX_KEY_LENGTH),
                    buffer.readUtf(MAX_KEY_LENGTH),
                    buffer.readUtf(MAX_KEY_LENGTH),
                    buffer.readUtf(MAX_KEY_LENGTH),
                    buffer.readUtf(MAX_KEY_LENGTH),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean()
            ));
        }
        return new BestiarySyncPayload(entries);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record Entry(
            String id,
            String collection,
            String collectionTitleKey,
            int collectionSortOrder,
            int accentColor,
            String kind,
            String rank,
            int sortOrder,
            String titleKey,
            String summaryKey,
            String detailsKey,
            String icon,
            String portrait,
            boolean defeatTracked,
            boolean encountered,
            boolean defeated
    ) {
    }
}
