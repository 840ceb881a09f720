/*
 * Carries a snapshot of up to 256 location entries plus a notice string as a custom packet
 * payload. The record constructor and the nested Entry constructor validate the values. Because
 * decode rebuilds the payload through those same constructors, received data passes the same
 * checks as locally built data. encode writes a VarInt count, then each entry's fields in
 * declaration order, then the notice, and decode reads them back in that order.
 */
package com.elneren.megacore.network;

import com.elneren.megacore.location.AuthoredLocationKind;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record FastTravelSyncPayload(List<Entry> locations, String notice)
        implements CustomPacketPayload {
    /**
     * Upper bound on entries, checked both in the constructor and against the decoded count.
     */
    public static final int MAX_LOCATIONS = 256;

    private static final int MAX_ID_LENGTH = 128;
    private static final int MAX_NAME_KEY_LENGTH = 128;
    private static final int MAX_DIMENSION_LENGTH = 128;
    private static final int MAX_NOTICE_LENGTH = 8192;

    public static final CustomPacketPayload.Type<FastTravelSyncPayload>
            TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath(
                    "megacore", "fast_travel_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf,
            FastTravelSyncPayload> STREAM_CODEC = StreamCodec.of(
            FastTravelSyncPayload::encode,
            FastTravelSyncPayload::decode);

    public FastTravelSyncPayload {
        // List.copyOf gives an unmodifiable copy and throws NullPointerException for a null list
        // or a null element, so later changes to the caller's list do not reach the payload.
        locations = List.copyOf(locations);
        // A null notice is stored as the empty string, so encode never writes null.
        notice = notice == null ? "" : notice;

        if (locations.size() > MAX_LOCATIONS
                || notice.length() > MAX_NOTICE_LENGTH) {
            throw new IllegalArgumentException(
                    "Invalid fast-travel snapshot");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record Entry(
            String id,
            String nameKey,
            String dimension,
            int x,
            int y,
            int z,
            AuthoredLocationKind kind,
            boolean unlocked,
            boolean temporaryQuestVisibility
    ) {
        /**
         * Rejects an entry unless the id parses as a ResourceLocation of at most 128 characters
         * and the name key matches the pattern, begins with location. plus the id's own namespace
         * and is at most 128 characters. The dimension must also parse as a ResourceLocation, and
         * kind must be non-null. Coordinates and flags are not checked. Example: id
         * megacore:old_mill with key location.megacore.old_mill passes, while key
         * location.other.old_mill fails the namespace check.
         */
        public Entry {
            ResourceLocation parsedId =
                    ResourceLocation.tryParse(id);
            if (parsedId == null
                    || id.length() > MAX_ID_LENGTH
                    || nameKey == null
                    || !nameKey.matches(
                    "location\\.[a-z0-9_-]+\\.[a-z0-9_.-]+")
                    || !nameKey.startsWith(
                    "location."
                            + parsedId.getNamespace()
                            + ".")
                    || nameKey.length() > MAX_NAME_KEY_LENGTH
                    || ResourceLocation.tryParse(dimension)
                    == null
                    || dimension.length() > MAX_DIMENSION_LENGTH
                    || kind == null) {
                throw new IllegalArgumentException(
                        "Invalid fast-travel location entry");
            }
        }
    }

    private static void encode(
            RegistryFriendlyByteBuf buffer,
            FastTravelSyncPayload payload
    ) {
        buffer.writeVarInt(payload.locations().size());
        for (Entry entry : payload.locations()) {
            buffer.writeUtf(entry.id(), MAX_ID_LENGTH);
            buffer.writeUtf(
                    entry.nameKey(), MAX_NAME_KEY_LENGTH);
            buffer.writeUtf(
                    entry.dimension(), MAX_DIMENSION_LENGTH);
            buffer.writeInt(entry.x());
            buffer.writeInt(entry.y());
            buffer.writeInt(entry.z());
            // The kind travels as its serialized name, limited to 32 characters, rather than an
            // ordinal, and decode maps it back through fromSerializedName.
            buffer.writeUtf(
                    entry.kind().serializedName(), 32);
            buffer.writeBoolean(entry.unlocked());
            buffer.writeBoolean(
                    entry.temporaryQuestVisibility());
        }
        buffer.writeUtf(payload.notice(), MAX_NOTICE_LENGTH);
    }

    private static FastTravelSyncPayload decode(
            RegistryFriendlyByteBuf buffer
    ) {
        int count = buffer.readVarInt();
        // Checking the count before allocating keeps a bogus or negative VarInt from sizing the
        // list or from looping past MAX_LOCATIONS.
        if (count < 0 || count > MAX_LOCATIONS) {
            throw new IllegalArgumentException(
                    "Invalid fast-travel location count: "
                            + count);
        }

        List<Entry> locations = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            locations.add(new Entry(
                    buffer.readUtf(MAX_ID_LENGTH),
                    buffer.readUtf(MAX_NAME_KEY_LENGTH),
                    buffer.readUtf(MAX_DIMENSION_LENGTH),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readInt(),
                    AuthoredLocationKind.fromSerializedName(
                            buffer.readUtf(32)),
                    buffer.readBoolean(),
                    buffer.readBoolean()));
        }
        // The notice is read last, after all entries, matching encode's order.
        return new FastTravelSyncPayload(
                locations,
                buffer.readUtf(MAX_NOTICE_LENGTH));
    }
}
