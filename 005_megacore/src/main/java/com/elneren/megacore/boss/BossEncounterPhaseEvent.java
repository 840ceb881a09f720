/*
 * Immutable NeoForge event carrying a body, the phase it left, the phase it entered and a reason
 * string. BossEncounterPhases posts it after each successful change, and on a body handoff, where
 * it reports the old body as RETIRED.
 */
package com.elneren.megacore.boss;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

/** Fired after a boss body changes lifecycle phase. */
public final class BossEncounterPhaseEvent extends Event {
	private final LivingEntity body;
	private final BossEncounterPhase previous;
	private final BossEncounterPhase phase;
	private final String reason;

	public BossEncounterPhaseEvent(final LivingEntity body, final BossEncounterPhase previous,
			final BossEncounterPhase phase, final String reason) {
		this.body = body;
		this.previous = previous;
		this.phase = phase;
		this.reason = reason;
	}

	public LivingEntity body() { return body; }
	public BossEncounterPhase previous() { return previous; }
	public BossEncounterPhase phase() { return phase; }
	public String reason() { return reason; }
}
