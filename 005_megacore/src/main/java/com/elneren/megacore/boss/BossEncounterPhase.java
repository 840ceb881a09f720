package com.elneren.megacore.boss;

/** The lifecycle of one physical boss body. */
public enum BossEncounterPhase {
	/** Not engaged yet. */
	WAITING,
	/** Combat in progress; bound boss bars are visible. */
	BATTLE,
	/** Terminal: the encounter ended in victory. */
	VICTORY,
	/** Terminal: the body was retired, e.g. after a body handoff or with an unreadable phase. */
	RETIRED;

	public boolean battle() { return this == BATTLE; }
	public boolean terminal() { return this == VICTORY || this == RETIRED; }
	/** Forward edges from non-terminal phases, plus a reset from battle back to waiting. */
	public boolean allows(final BossEncounterPhase next) {
		// Terminal phases allow nothing, and a phase never moves to itself. WAITING is reachable
		// only from BATTLE. Example: WAITING to VICTORY is allowed, VICTORY to BATTLE is not.
		return this != next && !terminal() && (next == BATTLE || next == VICTORY || next == RETIRED
				|| (this == BATTLE && next == WAITING));
	}
}
