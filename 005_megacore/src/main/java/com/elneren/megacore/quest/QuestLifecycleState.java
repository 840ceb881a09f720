/*
 * The five lifecycle states a quest's visible progress can take.
 */
package com.elneren.megacore.quest;

public enum QuestLifecycleState {
    LOCKED,
    AVAILABLE,
    ACTIVE,
    READY_TO_TURN_IN,
    COMPLETED
}
