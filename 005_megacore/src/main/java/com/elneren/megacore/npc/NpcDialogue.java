/*
 * Immutable dialogue model: a body text key plus up to 256 options, each of which may carry a
 * quest action tied to a quest id. The constructors enforce the invariants, so any instance has
 * non-blank keys and consistent quest fields.
 */
package com.elneren.megacore.npc;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record NpcDialogue(String bodyKey, List<Option> options) {
    /** Maximum number of options in one dialogue. */
    public static final int MAX_OPTIONS = 256;

    public NpcDialogue(String bodyKey, List<Option> options) {
        if (bodyKey == null || bodyKey.isBlank()) {
            throw new IllegalArgumentException("NPC dialogue body key must not be blank");
        }
        // null becomes an empty list. A copy is stored, so later changes to the caller's list have
        // no effect, and List.copyOf rejects null elements.
        options = options == null ? List.of() : List.copyOf(options);
        if (options.size() > MAX_OPTIONS) {
            throw new IllegalArgumentException("NPC dialogue contains " + options.size()
                    + " options; maximum is " + MAX_OPTIONS);
        }
        this.bodyKey = bodyKey;
        this.options = options;
    }

    public enum QuestAction {
        NONE("none"), ACCEPT("accept"), TURN_IN("turn_in"), CONTINUE("continue"), PROGRESS("progress");
        private final String id;
        QuestAction(String id) { this.id = id; }
        public String id() { return id; }
        /**
         * Unknown ids, including null, map to NONE instead of failing.
         */
        public static QuestAction fromId(String id) {
            for (QuestAction action : values()) if (action.id.equals(id)) return action;
            return NONE;
        }
    }

    public record Option(String id, String narrativeKey, String consequenceKey, boolean closeAfterChoice,
                         QuestAction questAction, ResourceLocation questId) {
        /**
         * A plain option with no consequence key and no quest.
         */
        public Option(String id, String narrativeKey, boolean closeAfterChoice) {
            this(id, narrativeKey, "", closeAfterChoice, QuestAction.NONE, null);
        }

        public Option(String id, String narrativeKey, String consequenceKey, boolean closeAfterChoice,
                      QuestAction questAction, ResourceLocation questId) {
            if (id == null || id.isBlank() || narrativeKey == null || narrativeKey.isBlank()) {
                throw new IllegalArgumentException("NPC dialogue option id and narrative key must not be blank");
            }
            questAction = questAction == null ? QuestAction.NONE : questAction;
            consequenceKey = consequenceKey == null ? "" : consequenceKey;
            // This is checked after normalisation. A null action with a quest id is rejected, as
            // is ACCEPT without an id; NONE with a null id passes.
            if ((questAction == QuestAction.NONE) != (questId == null)) {
                throw new IllegalArgumentException("NPC dialogue quest action and quest id must be supplied together");
            }
            this.id = id; this.narrativeKey = narrativeKey; this.consequenceKey = consequenceKey;
            this.closeAfterChoice = closeAfterChoice; this.questAction = questAction; this.questId = questId;
        }
        /**
         * Unlike the constructor, these factories take closeAfterChoice last.
         */
        public static Option quest(String id, String narrativeKey, QuestAction questAction, ResourceLocation questId, boolean closeAfterChoice) {
            return new Option(id, narrativeKey, "", closeAfterChoice, questAction, questId);
        }
        public static Option quest(String id, String narrativeKey, String consequenceKey, QuestAction questAction, ResourceLocation questId, boolean closeAfterChoice) {
            return new Option(id, narrativeKey, consequenceKey, closeAfterChoice, questAction, questId);
        }
        /**
         * Under the constructor rule both parts always agree, so this is true exactly when
         * questAction is not NONE.
         */
        public boolean hasQuestContext() { return questAction != QuestAction.NONE && questId != null; }
    }
}
