/*
 * Lists the three quest states: locked, active and completed.
 */
package com.elneren.megacore.quest;

public enum QuestStatus {
  LOCKED,
  ACTIVE,
  COMPLETED
}
