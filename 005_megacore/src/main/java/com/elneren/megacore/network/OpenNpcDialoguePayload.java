/*
 * Sends the contents of an NPC dialogue screen to the client. It carries the NPC's entity ID and
 * text keys, an accent color, the result of the last action as an Outcome, and the choices as a
 * list of Option records. Each record fixes up nulls and counts in its compact constructor. Both
 * server-built and decoded payloads therefore hold empty strings, NONE values and non-negative
 * counts in place of null or negative input. encode and decode walk the fields in one fixed order,
 * with the outcome fields handled by their own helper pair.
 */
package com.elneren.megacore.network;

import com.elneren.megacore.npc.NpcActionResult;
import com.elneren.megacore.npc.NpcDialogue;
import com.elneren.megacore.quest.QuestMarkerText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenNpcDialoguePayload(int entityId, String roleId, String nameKey,
                                     String bodyKey, int accentColor, Outcome outcome,
                                     List<Option> options, String addendumKey)
        implements CustomPacketPayload {
    /**
     * Bound for keys, IDs and reward item IDs on the wire; the same number also caps the addendum
     * key length and the option count.
     */
    private static final int MAX_TEXT_LENGTH = 256;
    /**
     * Larger bound used for quest titles, descriptions, objectives and series titles.
     */
    private static final int MAX_QUEST_DETAIL_LENGTH = 8_192;

    public OpenNpcDialoguePayload(int entityId, String roleId, String nameKey,
                                  String bodyKey, int accentColor,
                                  Outcome outcome, List<Option> options) {
        // Seven-argument form; the addendum key is set to an empty string.
        this(entityId, roleId, nameKey, bodyKey, accentColor, outcome, options, "");
    }

    public OpenNpcDialoguePayload {
        // A null outcome becomes Outcome.NONE, so encodeOutcome never receives null.
        outcome = outcome == null ? Outcome.NONE : outcome;
        addendumKey = addendumKey == null ? "" : addendumKey;
        if (addendumKey.length() > MAX_TEXT_LENGTH) {
            throw new IllegalArgumentException("NPC addendum key exceeds limit");
        }
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
        // reach the payload. It also throws on null elements.
        options = options == null ? List.of() : List.copyOf(options);
        // For example, 256 options pass and 257 throw.
        if (options.size() > MAX_TEXT_LENGTH) {
            throw new IllegalArgumentException("NPC dialogue payload contains "
                + options.size() + " options; maximum is " + MAX_TEXT_LENGTH);
        }
    }

    public static final Type<OpenNpcDialoguePayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("megacore", "open_npc_dialogue"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenNpcDialoguePayload> STREAM_CODEC =
        StreamCodec.of(OpenNpcDialoguePayload::encode, OpenNpcDialoguePayload::decode);

    private static void encode(RegistryFriendlyByteBuf buffer, OpenNpcDialoguePayload payload) {
        buffer.writeVarInt(payload.entityId());
        buffer.writeUtf(payload.roleId(), MAX_TEXT_LENGTH);
        buffer.writeUtf(payload.nameKey(), MAX_TEXT_LENGTH);
        buffer.writeUtf(payload.bodyKey(), MAX_TEXT_LENGTH);
        // On the wire the addendum key comes right after the body key rather than last as in the
        // record; decode reads it at the same point.
        buffer.writeUtf(payload.addendumKey(), MAX_TEXT_LENGTH);
        buffer.writeInt(payload.accentColor());
        encodeOutcome(buffer, payload.outcome());
        // The count is written before the options so decode can check it before reading them.
        buffer.writeVarInt(payload.options().size());
        for (Option option : payload.options()) {
            buffer.writeUtf(option.id(), MAX_TEXT_LENGTH);
            buffer.writeUtf(option.narrativeKey(), MAX_TEXT_LENGTH);
            buffer.writeUtf(option.consequenceKey(), MAX_TEXT_LENGTH);
            buffer.writeBoolean(option.closeAfterChoice());
            // The quest action is sent as its string id and restored with QuestAction.fromId.
            buffer.writeUtf(option.questAction().id(), MAX_TEXT_LENGTH);
            buffer.writeUtf(option.questId(), MAX_TEXT_LENGTH);
            buffer.writeUtf(option.questCategory(), MAX_TEXT_LENGTH);
            // Quest text fields use the larger bound; any string longer than its bound fails to
            // encode.
            buffer.writeUtf(option.questTitle(), MAX_QUEST_DETAIL_LENGTH);
            buffer.writeUtf(option.questDescription(), MAX_QUEST_DETAIL_LENGTH);
            buffer.writeUtf(option.questObjectiveText(), MAX_QUEST_DETAIL_LENGTH);
            buffer.writeUtf(option.questRewardItemId(), MAX_TEXT_LENGTH);
            buffer.writeVarInt(option.questRewardCount());
            buffer.writeUtf(option.seriesTitle(), MAX_QUEST_DETAIL_LENGTH);
            buffer.writeVarInt(option.stageIndex());
            buffer.writeVarInt(option.stageCount());
            buffer.writeInt(option.questAccentColor());
        }
    }

    private static OpenNpcDialoguePayload decode(RegistryFriendlyByteBuf buffer) {
        int entityId = buffer.readVarInt();
        String roleId = buffer.readUtf(MAX_TEXT_LENGTH);
        String nameKey = buffer.readUtf(MAX_TEXT_LENGTH);
        String bodyKey = buffer.readUtf(MAX_TEXT_LENGTH);
        String addendumKey = buffer.readUtf(MAX_TEXT_LENGTH);
        int accentColor = buffer.readInt();
        Outcome outcome = decodeOutcome(buffer);
        int optionCount = buffer.readVarInt();
        // Same 0-to-256 range the constructor enforces, checked here before the list is sized.
        if (optionCount < 0 || optionCount > MAX_TEXT_LENGTH) {
            throw new IllegalArgumentException("Invalid NPC dialogue option count: " + optionCount);
        }
        List<Option> options = new ArrayList<>(optionCount);
        for (int index = 0; index < optionCount; index++) {
            // Arguments are read left to right, matching the field order in encode. Negative
            // counts from the wire are raised to 0 here and again in Option's constructor.
            options.add(new Option(
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readBoolean(),
                NpcDialogue.QuestAction.fromId(buffer.readUtf(MAX_TEXT_LENGTH)),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_QUEST_DETAIL_LENGTH),
                buffer.readUtf(MAX_QUEST_DETAIL_LENGTH),
                buffer.readUtf(MAX_QUEST_DETAIL_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH),
                Math.max(0, buffer.readVarInt()),
                buffer.readUtf(MAX_QUEST_DETAIL_LENGTH),
                Math.max(0, buffer.readVarInt()),
                Math.max(0, buffer.readVarInt()),
                buffer.readInt()));
        }
        return new OpenNpcDialoguePayload(
            entityId, roleId, nameKey, bodyKey, accentColor, outcome, options, addendumKey);
    }

    private static void encodeOutcome(RegistryFriendlyByteBuf buffer, Outcome outcome) {
        // writeEnum sends status and effect as ordinals, so reordering either enum changes what
        // clients decode.
        buffer.writeEnum(outcome.status());
        buffer.writeEnum(outcome.effect());
        buffer.writeUtf(outcome.reasonKey(), MAX_TEXT_LENGTH);
        buffer.writeUtf(outcome.questTitle(), MAX_QUEST_DETAIL_LENGTH);
        buffer.writeUtf(outcome.rewardItemId(), MAX_TEXT_LENGTH);
        buffer.writeVarInt(outcome.rewardCount());
        buffer.writeUtf(outcome.nextObjective(), MAX_QUEST_DETAIL_LENGTH);
    }

    /**
     * Reads the fields in the order encodeOutcome writes them; the Outcome constructor then
     * applies its own defaults.
     */
    private static Outcome decodeOutcome(RegistryFriendlyByteBuf buffer) {
        return new Outcome(
            buffer.readEnum(NpcActionResult.Status.class),
            buffer.readEnum(NpcActionResult.Effect.class),
            buffer.readUtf(MAX_TEXT_LENGTH),
            buffer.readUtf(MAX_QUEST_DETAIL_LENGTH),
            buffer.readUtf(MAX_TEXT_LENGTH),
            Math.max(0, buffer.readVarInt()),
            buffer.readUtf(MAX_QUEST_DETAIL_LENGTH));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record Outcome(NpcActionResult.Status status,
                          NpcActionResult.Effect effect,
                          String reasonKey, String questTitle,
                          String rewardItemId, int rewardCount,
                          String nextObjective) {
        /**
         * Empty outcome used when none is given; its NONE status makes visible() return false.
         */
        public static final Outcome NONE = new Outcome(
            NpcActionResult.Status.NONE, NpcActionResult.Effect.NONE,
            "", "", "", 0, "");

        public Outcome {
            // Nulls become NONE or empty strings and the reward count is raised to at least 0. The
            // two quest texts go through QuestMarkerText.normalizeForWire before they are stored.
            status = status == null ? NpcActionResult.Status.NONE : status;
            effect = effect == null ? NpcActionResult.Effect.NONE : effect;
            reasonKey = reasonKey == null ? "" : reasonKey;
            questTitle = QuestMarkerText.normalizeForWire(questTitle);
            rewardItemId = rewardItemId == null ? "" : rewardItemId;
            rewardCount = Math.max(0, rewardCount);
            nextObjective = QuestMarkerText.normalizeForWire(nextObjective);
        }

        /**
         * True for every status except NONE, even when the effect is NONE.
         */
        public boolean visible() {
            return status != NpcActionResult.Status.NONE;
        }
    }

    public record Option(String id, String narrativeKey,
                         String consequenceKey,
                         boolean closeAfterChoice,
                         NpcDialogue.QuestAction questAction,
                         String questId,
                         String questCategory,
                         String questTitle,
                         String questDescription,
                         String questObjectiveText,
                         String questRewardItemId,
                         int questRewardCount,
                         String seriesTitle,
                         int stageIndex,
                         int stageCount,
                         int questAccentColor) {
        public Option {
            // Only some fields get defaults: a null category becomes other and a null consequence
            // or reward item becomes empty. The four quest texts are normalized for the wire and
            // the reward count is raised to at least 0. id, narrativeKey and questId are kept as
            // given.
            consequenceKey = consequenceKey == null ? "" : consequenceKey;
            questCategory = questCategory == null ? "other" : questCategory;
            questTitle = QuestMarkerText.normalizeForWire(questTitle);
            questDescription = QuestMarkerText.normalizeForWire(questDescription);
            questObjectiveText = QuestMarkerText.normalizeForWire(questObjectiveText);
            questRewardItemId = questRewardItemId == null ? "" : questRewardItemId;
            questRewardCount = Math.max(0, questRewardCount);
            seriesTitle = QuestMarkerText.normalizeForWire(seriesTitle);
        }

        public boolean hasQuestContext() {
            // Needs an action other than NONE plus a non-blank quest ID and title; an option with
            // a blank title counts as plain dialogue.
            return questAction != NpcDialogue.QuestAction.NONE
                && questId != null && !questId.isBlank()
                && questTitle != null && !questTitle.isBlank();
        }

        public boolean requiresQuestConfirmation() {
            // Uses the same test as hasQuestContext, so every option with quest context asks for
            // confirmation.
            return hasQuestContext();
        }

        public boolean showsQuestObjective() {
            // Hides the objective for PROGRESS actions and when the objective text is blank, even
            // if the option has quest context.
            return hasQuestContext()
                && questAction != NpcDialogue.QuestAction.PROGRESS
                && !questObjectiveText.isBlank();
        }
    }
}
