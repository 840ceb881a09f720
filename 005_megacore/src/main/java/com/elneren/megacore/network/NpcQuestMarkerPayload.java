/*
 * Carries a capped, sorted list of NPC marker entries to the client and converts it to and from
 * bytes. Callers pick which markers fit with boundNearest and then build the payload. Its
 * constructor sorts the list with canonicalEntries and rejects more than 32 entries. Decode goes
 * through that same constructor, so a received snapshot is sorted and capped the same way. Each
 * Entry checks its own fields when it is built, so encode and decode only need to agree on field
 * order.
 */
package com.elneren.megacore.network;

import com.elneren.megacore.npc.NpcQuestMarker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Snapshot of quest and merchant indicators sent to a client.
 *
 * <p>Each entry carries the entity ID and UUID, the NPC role, the marker type,
 * the label key, the dimension and the world-space anchor of the marker.</p>
 */
public record NpcQuestMarkerPayload(List<Entry> entries) implements CustomPacketPayload {
    /**
     * The constructor, boundNearest and decode all use this cap, so a list that passes one check
     * passes the others.
     */
    public static final int MAX_ENTRIES = 32;
    private static final int MAX_ROLE_ID_LENGTH = 128;
    private static final int MAX_NAME_KEY_LENGTH = 128;
    private static final int MAX_DIMENSION_LENGTH = 128;

    public static final Type<NpcQuestMarkerPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("megacore", "npc_quest_markers"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NpcQuestMarkerPayload> STREAM_CODEC =
        StreamCodec.of(NpcQuestMarkerPayload::encode, NpcQuestMarkerPayload::decode);

    public NpcQuestMarkerPayload {
        // Sorting comes before the size check, and the record stores the sorted, unmodifiable list
        // from Stream.toList. Equal sets of entries therefore give equal payloads whatever order
        // they arrive in.
        entries = canonicalEntries(entries);
        if (entries.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("NPC quest marker snapshot exceeds "
                + MAX_ENTRIES + " entries");
        }
    }

    public static List<Entry> canonicalEntries(List<Entry> entries) {
        // Orders entries by dimension, then role ID, then entity ID. A null list throws
        // NullPointerException with the message entries.
        return Objects.requireNonNull(entries, "entries").stream()
            .sorted(Comparator.comparing(Entry::dimension)
                .thenComparing(Entry::roleId)
                .thenComparingInt(Entry::entityId))
            .toList();
    }

    /**
     * Applies the payload cap, keeping non-service markers ahead of service
     * markers. Ties keep the order of the given list.
     */
    public static List<Entry> boundNearest(List<Entry> nearestEntries) {
        // Boolean ordering puts false first, so non-service markers lead, and the stable sort
        // keeps the caller's order within each group. With 10 non-service and 30 service markers,
        // all 10 are kept plus the first 22 service ones.
        List<Entry> selected = Objects.requireNonNull(nearestEntries, "nearestEntries").stream()
            .sorted(Comparator.comparing(entry -> entry.marker().isServiceMarker()))
            .limit(MAX_ENTRIES)
            .toList();
        // The service-first order is only used for picking which entries to keep; the result is
        // sorted again into canonical order.
        return canonicalEntries(selected);
    }

    private static void encode(RegistryFriendlyByteBuf buffer, NpcQuestMarkerPayload payload) {
        // There are no per-field tags, so this field order must match decode exactly.
        buffer.writeVarInt(payload.entries().size());
        for (Entry entry : payload.entries()) {
            buffer.writeVarInt(entry.entityId());
            buffer.writeUUID(entry.entityUuid());
            buffer.writeUtf(entry.roleId(), MAX_ROLE_ID_LENGTH);
            // Only the low eight bits are written, and decode reads them back as an unsigned value
            // from 0 to 255.
            buffer.writeByte(entry.marker().networkId());
            buffer.writeUtf(entry.nameKey(), MAX_NAME_KEY_LENGTH);
            buffer.writeUtf(entry.dimension(), MAX_DIMENSION_LENGTH);
            buffer.writeDouble(entry.x());
            buffer.writeDouble(entry.entityTopY());
            buffer.writeDouble(entry.z());
        }
    }

    private static NpcQuestMarkerPayload decode(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        // The count is checked before the list is sized, so a bad count fails without allocating.
        if (count < 0 || count > MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid NPC quest marker count: " + count);
        }
        List<Entry> entries = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            int entityId = buffer.readVarInt();
            UUID uuid = buffer.readUUID();
            String roleId = buffer.readUtf(MAX_ROLE_ID_LENGTH);
            NpcQuestMarker marker = NpcQuestMarker.fromNetworkId(buffer.readUnsignedByte());
            // Entry also rejects NONE, but this check fails before the rest of the entry is read.
            if (marker == NpcQuestMarker.NONE) {
                throw new IllegalArgumentException(
                    "NPC marker snapshot cannot contain NONE entries");
            }
            // Java evaluates arguments left to right, so the name key, dimension and three
            // coordinates are read in the order encode wrote them.
            entries.add(new Entry(entityId, uuid, roleId, marker,
                buffer.readUtf(MAX_NAME_KEY_LENGTH),
                buffer.readUtf(MAX_DIMENSION_LENGTH),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
        }
        return new NpcQuestMarkerPayload(entries);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record Entry(int entityId, UUID entityUuid, String roleId,
            NpcQuestMarker marker, String nameKey, String dimension,
            double x, double entityTopY, double z) {

        /** Derives a placeholder UUID from the entity ID. */
        public Entry(int entityId, String roleId, NpcQuestMarker marker, String nameKey,
                String dimension, double x, double entityTopY, double z) {
            // The entity ID fills the low 64 bits as an unsigned value and the high bits are zero.
            // For example, 5 gives low bits 5 and -1 gives low bits 4294967295.
            this(entityId, new UUID(0L, Integer.toUnsignedLong(entityId)), roleId, marker,
                nameKey, dimension, x, entityTopY, z);
        }

        public Entry {
            // An entity ID of -1 is allowed only for MERCHANT markers, and anything below -1 is
            // rejected. Role IDs must parse as resource locations and text fields must be
            // non-blank and within their bounds. Coordinates must be finite, so NaN or infinite
            // positions never reach the wire.
            if (entityId < -1
                    || (entityId == -1 && marker != NpcQuestMarker.MERCHANT)
                    || entityUuid == null
                    || ResourceLocation.tryParse(roleId) == null
                    || roleId.length() > MAX_ROLE_ID_LENGTH
                    || marker == null || marker == NpcQuestMarker.NONE
                    || nameKey == null || nameKey.isBlank()
                    || nameKey.length() > MAX_NAME_KEY_LENGTH
                    || dimension == null || dimension.isBlank()
                    || dimension.length() > MAX_DIMENSION_LENGTH
                    || !Double.isFinite(x) || !Double.isFinite(entityTopY)
                    || !Double.isFinite(z)) {
                throw new IllegalArgumentException("Invalid NPC quest marker entry");
            }
        }
    }
}
