/*
 * Logs boss-music state per key only when it changes, remembering at most 512 keys.
 */
package com.elneren.megacore.boss;

import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;

public final class BossMusicDiagnostics {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Access order makes the first key the least recently reported, so eviction drops the stalest
	 * key.
	 */
	private static final Map<String, String> STATES = new LinkedHashMap<>(64, 0.75f, true);

	private BossMusicDiagnostics() {
	}

	public static synchronized void changed(String key, String state) {
		// put has already stored the new state, so an unchanged state returns without logging.
		if (state.equals(STATES.put(key, state))) {
			return;
		}
		if (STATES.size() > 512) {
			STATES.remove(STATES.keySet().iterator().next());
		}
		LOGGER.info("[BossMusic] {} {}", key, state);
	}

	public static synchronized void clearClient() {
		STATES.keySet().removeIf(key -> key.startsWith("client/"));
	}
}
