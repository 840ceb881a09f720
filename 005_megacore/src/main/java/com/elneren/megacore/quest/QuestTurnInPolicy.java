/*
 * Throws IllegalArgumentException for turn-in text without a turn-in NPC; every other combination
 * passes.
 */
package com.elneren.megacore.quest;

public final class QuestTurnInPolicy {
    private QuestTurnInPolicy() {
    }

    public static void validate(boolean hasTurnInNpc, boolean hasTurnInText) {
        if (!hasTurnInNpc && hasTurnInText) {
            throw new IllegalArgumentException("turn_in_text requires turn_in_npc");
        }
    }
}
