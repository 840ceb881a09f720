/*
 * Enumerates the outcomes a quest completion attempt can report, each with two flags: terminal is
 * true only for COMPLETED and ALREADY_COMPLETED, and changed only for COMPLETED.
 */
package com.elneren.megacore.quest;

/** Outcome of a quest completion attempt. */
public enum QuestCompletionResult {
    COMPLETED(true, true),
    ALREADY_COMPLETED(true, false),
    REJECTED_UNKNOWN_QUEST(false, false),
    REJECTED_NOT_ACTIVE(false, false);

    private final boolean terminal;
    private final boolean changed;

    QuestCompletionResult(boolean terminal, boolean changed) {
        this.terminal = terminal;
        this.changed = changed;
    }

    public boolean terminal() {
        return terminal;
    }

    public boolean changed() {
        return changed;
    }
}
