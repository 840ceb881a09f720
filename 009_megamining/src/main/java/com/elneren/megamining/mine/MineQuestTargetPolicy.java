package com.elneren.megamining.mine;

import java.util.List;
import java.util.function.Predicate;

/** Keeps authored terminal order while excluding already-cleared contract targets. */
public final class MineQuestTargetPolicy {
	private MineQuestTargetPolicy() {
	}

	/**
	 * Completed targets are dropped and input order is kept, so an empty or fully completed list
	 * yields an empty result.
	 */
	public static <T> List<T> pending(List<T> authoredOrder, Predicate<T> isCompleted) {
		return authoredOrder.stream().filter(target -> !isCompleted.test(target)).toList();
	}
}
