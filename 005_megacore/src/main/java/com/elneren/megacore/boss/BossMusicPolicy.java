/*
 * Decides per session and player whether boss music plays, remembering each listener's last combat
 * tick.
 */
package com.elneren.megacore.boss;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Session music listening policy independent of Minecraft classes. */
public final class BossMusicPolicy {
	public record Listener(UUID session, UUID player) {
	}

	private final Map<Listener, Long> lastCombat = new HashMap<>();
	public static final int DISENGAGE_TICKS = 200;

	public boolean hear(Listener listener, long tick, boolean eligible, boolean combat,
			boolean visible) {
		if (!eligible) {
			lastCombat.remove(listener);
			return false;
		}
		Long previous = lastCombat.get(listener);
		// Combat without visibility only keeps music for a listener who is already hearing it; it
		// never starts music.
		if (combat && (visible || previous != null)) {
			lastCombat.put(listener, tick);
			return true;
		}
		// Example: with last combat at tick 1000, music holds through tick 1200; at 1201 the entry
		// is dropped.
		if (previous != null && tick - previous <= DISENGAGE_TICKS) {
			return true;
		}
		lastCombat.remove(listener);
		return false;
	}

	public void retain(Set<Listener> present) {
		lastCombat.keySet().retainAll(present);
	}

	public void clear() {
		lastCombat.clear();
	}
}
