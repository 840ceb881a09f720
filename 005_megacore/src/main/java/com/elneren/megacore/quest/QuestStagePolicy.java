/*
 * Decides which step a quest is on from four flags, and checks the preconditions for an exit step.
 * Holds no state.
 */
package com.elneren.megacore.quest;

/** Pure policy for optional mechanical stages after a quest objective is complete. */
public final class QuestStagePolicy {
  private QuestStagePolicy() {}

  public enum Stage { OBJECTIVE, EXIT, TURN_IN, COMPLETED }

  public static Stage resolve(
    boolean completed, boolean objectiveFinished, boolean hasExitStep, boolean insideExitDimension) {
    // Checks run in priority order: completed beats everything, and an exit step applies only
    // while the player is inside the exit dimension; otherwise the quest goes straight to TURN_IN.
    if (completed) return Stage.COMPLETED;
    if (!objectiveFinished) return Stage.OBJECTIVE;
    if (hasExitStep && insideExitDimension) return Stage.EXIT;
    return Stage.TURN_IN;
  }

  public static void validateExitStep(boolean hasTurnInNpc, boolean encounterObjective) {
    // An exit step is allowed only when the quest has a turn-in NPC and an encounter-type
    // objective.
    if (!hasTurnInNpc) throw new IllegalArgumentException("exit_step requires turn_in_npc");
    if (!encounterObjective) {
      throw new IllegalArgumentException("exit_step requires a kill or trigger_event objective");
    }
  }
}
