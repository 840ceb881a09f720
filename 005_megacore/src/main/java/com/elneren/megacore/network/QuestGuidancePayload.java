/*
 * Builds and validates the quest guidance packet, a Minecraft custom payload that carries a mode,
 * a quest id and up to 32 entity or block targets, stamped with an epoch and a revision. The
 * compact constructor turns nulls into empty values and enforces the shape each mode needs. decode
 * ends by calling that same constructor, so malformed wire data fails with
 * IllegalArgumentException just as a bad payload built in code does. encode and decode must read
 * and write fields in the same order, and STREAM_CODEC binds the two together. sameContent
 * compares everything except the epoch and revision, which withRevision and withEpochAndRevision
 * restamp.
 */
package com.elneren.megacore.network;

import com.elneren.megacore.quest.QuestMarkerText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record QuestGuidancePayload(
        long epoch,
        long revision,
        Mode mode,
        String questId,
        List<EntityTarget> entityTargets,
        List<BlockTarget> blockTargets) implements CustomPacketPayload {

    /**
     * Enforced twice: by the constructor on each list, and by boundedCount in decode before any
     * list is allocated.
     */
    public static final int MAX_TARGETS = 32;
    /**
     * Each string limit is passed to both writeUtf and readUtf for the same field, so both sides
     * agree on the maximum length.
     */
    private static final int MAX_RESOURCE_LOCATION_LENGTH = 128;
    private static final int MAX_MARKER_ID_LENGTH = 96;
    private static final int MAX_NAME_LENGTH = 8192;
    private static final int MAX_OBJECTIVE_LENGTH = 8192;
    private static final int MAX_LABEL_LENGTH = 8192;
    private static final int MAX_PROMPT_LENGTH = 8192;

    public QuestGuidancePayload {
        if (epoch < 0) {
            throw new IllegalArgumentException("Quest guidance epoch must not be negative");
        }
        if (revision < 0) {
            throw new IllegalArgumentException("Quest guidance revision must not be negative");
        }
        Objects.requireNonNull(mode, "mode");
        // A null quest id becomes empty, and surrounding whitespace is trimmed; every mode except
        // NONE then rejects it as blank.
        questId = questId == null ? "" : questId.trim();
        // List.copyOf stores an unmodifiable copy and throws NullPointerException on any null
        // element, so later changes to the caller's list do not reach the payload.
        entityTargets = List.copyOf(entityTargets == null ? List.of() : entityTargets);
        blockTargets = List.copyOf(blockTargets == null ? List.of() : blockTargets);
        // The count limit is checked before the mode rules, so an oversized list fails here
        // whatever the mode.
        if (entityTargets.size() > MAX_TARGETS || blockTargets.size() > MAX_TARGETS) {
            throw new IllegalArgumentException("Too many quest guidance targets");
        }
        switch (mode) {
            case NONE -> {
                if (!entityTargets.isEmpty() || !blockTargets.isEmpty()) {
                    throw new IllegalArgumentException("NONE guidance cannot contain targets");
                }
            }
            case ENTITY -> {
                requireQuestAndEntityTargets(questId, entityTargets, blockTargets);
                // Only ENTITY rejects negative ids; LAST_KNOWN accepts a target with id -1, which
                // encode sends as 0.
                if (entityTargets.stream().anyMatch(target -> target.entityId() < 0)) {
                    throw new IllegalArgumentException("ENTITY guidance requires loaded entity ids");
                }
            }
            case LAST_KNOWN -> requireQuestAndEntityTargets(questId, entityTargets, blockTargets);
            case BLOCK -> {
                if (questId.isBlank() || blockTargets.isEmpty() || !entityTargets.isEmpty()) {
                    throw new IllegalArgumentException("BLOCK guidance requires only block targets");
                }
                // Marker ids are compared after BlockTarget has trimmed them, so "gate" and "
                // gate" count as duplicates. Block targets are allowed only in BLOCK mode, so this
                // check covers every payload that has any.
                Set<String> markerIds = new HashSet<>();
                for (var target : blockTargets) {
                    if (!markerIds.add(target.markerId())) {
                        throw new IllegalArgumentException("Duplicate quest guidance marker id: " + target.markerId());
                    }
                }
            }
        }
    }

    /**
     * Shared by ENTITY and LAST_KNOWN: a non-blank quest, at least one entity target, no block
     * targets, and exactly one primary. Two primaries give a count of 2, no primaries give 0, and
     * both throw.
     */
    private static void requireQuestAndEntityTargets(
            String questId,
            List<EntityTarget> entityTargets,
            List<BlockTarget> blockTargets) {
        if (questId.isBlank() || entityTargets.isEmpty() || !blockTargets.isEmpty()) {
            throw new IllegalArgumentException("Entity guidance requires only entity targets");
        }
        long primaryCount = entityTargets.stream().filter(EntityTarget::primary).count();
        if (primaryCount != 1L) {
            throw new IllegalArgumentException("Entity guidance requires exactly one primary target");
        }
    }

    /**
     * NONE skips the quest id check, so a blank or null quest id is accepted here.
     */
    public static QuestGuidancePayload none(long epoch, long revision, String questId) {
        return new QuestGuidancePayload(epoch, revision, Mode.NONE, questId, List.of(), List.of());
    }

    /**
     * Goes back through the constructor, so every rule is checked again; the lists are already
     * unmodifiable copies.
     */
    public QuestGuidancePayload withRevision(long revision) {
        return new QuestGuidancePayload(epoch, revision, mode, questId, entityTargets, blockTargets);
    }

    public QuestGuidancePayload withEpochAndRevision(long epoch, long revision) {
        return new QuestGuidancePayload(epoch, revision, mode, questId, entityTargets, blockTargets);
    }

    /**
     * Record equals would include epoch and revision; this compares only the mode, the quest and
     * the target lists, and the targets are matched by element record equality and in order.
     */
    public boolean sameContent(QuestGuidancePayload other) {
        return other != null
                && mode == other.mode
                && questId.equals(other.questId)
                && entityTargets.equals(other.entityTargets)
                && blockTargets.equals(other.blockTargets);
    }

    public static final CustomPacketPayload.Type<QuestGuidancePayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("megacore", "quest_guidance"));

    public static final StreamCodec<RegistryFriendlyByteBuf, QuestGuidancePayload> STREAM_CODEC =
            StreamCodec.of(QuestGuidancePayload::encode, QuestGuidancePayload::decode);

    public static void encode(RegistryFriendlyByteBuf buffer, QuestGuidancePayload payload) {
        buffer.writeLong(payload.epoch());
        buffer.writeLong(payload.revision());
        // The enum ordinal is the wire value, so reordering Mode constants changes what old data
        // decodes to.
        buffer.writeVarInt(payload.mode().ordinal());
        buffer.writeUtf(payload.questId(), MAX_RESOURCE_LOCATION_LENGTH);
        buffer.writeVarInt(payload.entityTargets().size());
        for (var target : payload.entityTargets()) {
            // Shifted by one so an unloaded entity id of -1 is written as 0.
            buffer.writeVarInt(target.entityId() + 1);
            buffer.writeUUID(target.entityUuid());
            buffer.writeUtf(target.name(), MAX_NAME_LENGTH);
            buffer.writeUtf(target.objectiveText(), MAX_OBJECTIVE_LENGTH);
            buffer.writeUtf(target.dimension(), MAX_RESOURCE_LOCATION_LENGTH);
            buffer.writeInt(target.x());
            buffer.writeInt(target.y());
            buffer.writeInt(target.z());
            buffer.writeBoolean(target.primary());
            buffer.writeBoolean(target.bossMarker());
        }
        // Block targets follow all entity targets, each with its own count prefix.
        buffer.writeVarInt(payload.blockTargets().size());
        for (var target : payload.blockTargets()) {
            buffer.writeUtf(target.markerId(), MAX_MARKER_ID_LENGTH);
            buffer.writeVarInt(target.kind().ordinal());
            buffer.writeUtf(target.dimension(), MAX_RESOURCE_LOCATION_LENGTH);
            buffer.writeInt(target.x());
            buffer.writeInt(target.y());
            buffer.writeInt(target.z());
            // The presentation center is written out rather than rebuilt on decode, so a center
            // that differs from the block's middle survives the round trip.
            buffer.writeDouble(target.presentationX());
            buffer.writeDouble(target.presentationY());
            buffer.writeDouble(target.presentationZ());
            buffer.writeBoolean(target.exactBlock());
            buffer.writeBoolean(target.objectiveMarker());
            buffer.writeUtf(target.iconTexture(), MAX_RESOURCE_LOCATION_LENGTH);
            buffer.writeInt(target.color());
            buffer.writeUtf(target.label(), MAX_LABEL_LENGTH);
            buffer.writeUtf(target.interactionPrompt(), MAX_PROMPT_LENGTH);
            // This objective text uses the prompt limit, and decode reads it with that same limit.
            buffer.writeUtf(target.objectiveText(), MAX_PROMPT_LENGTH);
            buffer.writeBoolean(target.turnIn());
            buffer.writeBoolean(target.hideAtArrival());
            buffer.writeVarInt(target.arrivalRadiusBlocks());
        }
    }

    /**
     * Fields are read in exactly the order encode wrote them; any change to one method must be
     * made in the other.
     */
    public static QuestGuidancePayload decode(RegistryFriendlyByteBuf buffer) {
        long epoch = buffer.readLong();
        long revision = buffer.readLong();
        var mode = enumValue(Mode.values(), buffer.readVarInt(), "guidance mode");
        var questId = buffer.readUtf(MAX_RESOURCE_LOCATION_LENGTH);
        // Checking the count first stops a hostile or corrupt varint from setting the ArrayList
        // capacity.
        int entityTargetCount = boundedCount(buffer.readVarInt(), "entity target");
        var entityTargets = new ArrayList<EntityTarget>(entityTargetCount);
        for (int i = 0; i < entityTargetCount; i++) {
            // Java evaluates constructor arguments left to right, so this argument list must
            // follow the write order; the leading -1 undoes the +1 shift, turning 0 back into -1.
            entityTargets.add(new EntityTarget(
                    buffer.readVarInt() - 1,
                    buffer.readUUID(),
                    buffer.readUtf(MAX_NAME_LENGTH),
                    buffer.readUtf(MAX_OBJECTIVE_LENGTH),
                    buffer.readUtf(MAX_RESOURCE_LOCATION_LENGTH),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readBoolean(),
                    buffer.readBoolean()));
        }
        int blockTargetCount = boundedCount(buffer.readVarInt(), "block target");
        var blockTargets = new ArrayList<BlockTarget>(blockTargetCount);
        for (int i = 0; i < blockTargetCount; i++) {
            blockTargets.add(new BlockTarget(
                    buffer.readUtf(MAX_MARKER_ID_LENGTH),
                    enumValue(BlockKind.values(), buffer.readVarInt(), "block target kind"),
                    buffer.readUtf(MAX_RESOURCE_LOCATION_LENGTH),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readUtf(MAX_RESOURCE_LOCATION_LENGTH),
                    buffer.readInt(),
                    buffer.readUtf(MAX_LABEL_LENGTH),
                    buffer.readUtf(MAX_PROMPT_LENGTH),
                    buffer.readUtf(MAX_PROMPT_LENGTH),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readVarInt()));
        }
        // The constructor call applies the mode rules, duplicate marker check and target checks to
        // the decoded data.
        return new QuestGuidancePayload(epoch, revision, mode, questId, entityTargets, blockTargets);
    }

    /**
     * Accepts 0 to 32 inclusive: a count of 33 or -1 throws.
     */
    private static int boundedCount(int count, String label) {
        if (count < 0 || count > MAX_TARGETS) {
            throw new IllegalArgumentException("Invalid quest " + label + " count: " + count);
        }
        return count;
    }

    /**
     * Maps a wire ordinal back to a constant; with the four Mode values, ordinal 4 or -1 throws
     * instead of raising ArrayIndexOutOfBoundsException.
     */
    private static <T> T enumValue(T[] values, int ordinal, String label) {
        if (ordinal < 0 || ordinal >= values.length) {
            throw new IllegalArgumentException("Invalid quest " + label + ": " + ordinal);
        }
        return values[ordinal];
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * NONE carries no targets, ENTITY and LAST_KNOWN carry only entity targets with one primary,
     * and BLOCK carries only block targets with unique marker ids.
     */
    public enum Mode {
        NONE,
        ENTITY,
        LAST_KNOWN,
        BLOCK
    }

    /**
     * Sent by ordinal, so the constant order is part of the wire format.
     */
    public enum BlockKind {
        ROUTE,
        PHYSICAL,
        PORTAL
    }

    /**
     * entityId may be -1 outside ENTITY mode; the UUID is required, text fields go through
     * QuestMarkerText.normalizeForWire, and a null dimension becomes empty.
     */
    public record EntityTarget(
            int entityId,
            UUID entityUuid,
            String name,
            String objectiveText,
            String dimension,
            int x,
            int y,
            int z,
            boolean primary,
            boolean bossMarker) {

        public EntityTarget {
            Objects.requireNonNull(entityUuid, "entityUuid");
            name = QuestMarkerText.normalizeForWire(name);
            objectiveText = QuestMarkerText.normalizeForWire(objectiveText);
            dimension = dimension == null ? "" : dimension;
        }
    }

    public record BlockTarget(
            String markerId,
            BlockKind kind,
            String dimension,
            int x,
            int y,
            int z,
            double presentationX,
            double presentationY,
            double presentationZ,
            boolean exactBlock,
            boolean objectiveMarker,
            String iconTexture,
            int color,
            String label,
            String interactionPrompt,
            String objectiveText,
            boolean turnIn,
            boolean hideAtArrival,
            int arrivalRadiusBlocks) {

        /**
         * Places the presentation center at the middle of the block: x=10, y=64, z=-3 gives 10.5,
         * 64.5, -2.5.
         */
        public BlockTarget(
                String markerId,
                BlockKind kind,
                String dimension,
                int x,
                int y,
                int z,
                boolean exactBlock,
                boolean objectiveMarker,
                String iconTexture,
                int color,
                String label,
                String interactionPrompt,
                String objectiveText,
                boolean turnIn,
                boolean hideAtArrival,
                int arrivalRadiusBlocks) {
            this(markerId, kind, dimension, x, y, z, x + 0.5D, y + 0.5D, z + 0.5D,
                    exactBlock, objectiveMarker, iconTexture, color, label, interactionPrompt,
                    objectiveText, turnIn, hideAtArrival, arrivalRadiusBlocks);
        }

        /**
         * Each constructor path, the decode path included, ends here, so these checks hold for
         * every BlockTarget.
         */
        public BlockTarget {
            // The id is trimmed before the blank check, so an id made only of spaces is rejected.
            markerId = markerId == null ? "" : markerId.trim();
            if (markerId.isBlank()) {
                throw new IllegalArgumentException("Quest guidance marker id must not be blank");
            }
            Objects.requireNonNull(kind, "kind");
            dimension = dimension == null ? "" : dimension;
            iconTexture = iconTexture == null ? "" : iconTexture;
            label = QuestMarkerText.normalizeForWire(label);
            interactionPrompt = QuestMarkerText.normalizeForWire(interactionPrompt);
            objectiveText = QuestMarkerText.normalizeForWire(objectiveText);
            // NaN or infinite centers are refused, so encode never writes a non-finite double.
            if (!Double.isFinite(presentationX) || !Double.isFinite(presentationY) || !Double.isFinite(presentationZ)) {
                throw new IllegalArgumentException("Quest guidance presentation center must be finite");
            }
            // Zero is allowed; the radius is sent as a varint.
            if (arrivalRadiusBlocks < 0) {
                throw new IllegalArgumentException("Quest guidance arrival radius must not be negative");
            }
        }
    }
}
