/*
 * Selects the jobs whose physical key equals the failed key. It then groups their interested
 * parties by quest key and merges duplicates into one set per quest. The result is returned as
 * unmodifiable copies.
 */
package com.elneren.megacore.quest;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/** Collects the jobs and parties affected by a failed physical placement location. */
final class LocationPlacementWorkScope {
	private LocationPlacementWorkScope() {
	}

	static <J, K> List<J> matching(Collection<J> jobs, Function<J, K> physicalKey, K failedPhysicalKey) {
		Objects.requireNonNull(jobs, "jobs");
		Objects.requireNonNull(physicalKey, "physicalKey");
		Objects.requireNonNull(failedPhysicalKey, "failedPhysicalKey");
		return jobs.stream()
				.filter(job -> failedPhysicalKey.equals(physicalKey.apply(job)))
				.toList();
	}

	static <J, K, Q, P> Map<Q, Set<P>> affectedByPhysicalLocation(
			Collection<J> jobs,
			Function<J, K> physicalKey,
			K failedPhysicalKey,
			Function<J, Q> questKey,
			Function<J, Collection<P>> interestedParties) {
		Objects.requireNonNull(questKey, "questKey");
		Objects.requireNonNull(interestedParties, "interestedParties");
		Map<Q, LinkedHashSet<P>> affected = new LinkedHashMap<>();
		for (J job : matching(jobs, physicalKey, failedPhysicalKey)) {
			// A null quest key or a null party collection throws with a labelled message instead
			// of being stored.
			affected.computeIfAbsent(Objects.requireNonNull(questKey.apply(job), "questKey result"),
					ignored -> new LinkedHashSet<>())
					.addAll(Objects.requireNonNull(interestedParties.apply(job), "interestedParties result"));
		}
		Map<Q, Set<P>> frozen = new LinkedHashMap<>();
		// Set.copyOf and Map.copyOf do not keep the insertion order built above, and they throw on
		// a null party.
		affected.forEach((quest, parties) -> frozen.put(quest, Set.copyOf(parties)));
		return Map.copyOf(frozen);
	}
}
