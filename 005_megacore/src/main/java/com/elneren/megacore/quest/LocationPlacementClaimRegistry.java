/*
 * Gives each key within a session at most one random UUID lease. Only the lease holder can release
 * it. All methods are synchronized on the registry. Sessions are held weakly, so a session's
 * claims disappear once nothing else references the session object.
 */
package com.elneren.megacore.quest;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

/** Lease ownership for placement keys, grouped per session. */
final class LocationPlacementClaimRegistry<S, K> {
	private final Map<S, Map<K, UUID>> claims = new WeakHashMap<>();

	synchronized Optional<UUID> claim(S session, K key) {
		Objects.requireNonNull(session, "session");
		Objects.requireNonNull(key, "key");
		Map<K, UUID> sessionClaims = claims.computeIfAbsent(session, ignored -> new HashMap<>());
		// A key that is already claimed returns empty even to the caller that holds it, so claims
		// cannot be re-entered.
		if (sessionClaims.containsKey(key)) return Optional.empty();
		UUID lease = UUID.randomUUID();
		sessionClaims.put(key, lease);
		return Optional.of(lease);
	}

	synchronized boolean owns(S session, K key, UUID lease) {
		Map<K, UUID> sessionClaims = claims.get(session);
		return sessionClaims != null && Objects.equals(sessionClaims.get(key), lease);
	}

	synchronized void release(S session, K key, UUID lease) {
		Map<K, UUID> sessionClaims = claims.get(session);
		// Releasing with a wrong or missing lease throws instead of silently removing someone
		// else's claim.
		if (sessionClaims == null || !Objects.equals(sessionClaims.get(key), lease)) {
			throw new IllegalStateException("Placement lease is absent or owned by another worker");
		}
		sessionClaims.remove(key);
		// Empty per-session maps are dropped so sessions do not keep stale entries.
		if (sessionClaims.isEmpty()) claims.remove(session);
	}

	synchronized void clear() {
		claims.clear();
	}
}
