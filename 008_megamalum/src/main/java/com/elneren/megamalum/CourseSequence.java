/*
 * Applies pure ordering rules over the lesson list. Non-optional lessons are taken strictly in
 * list order, and optional ones open once their prerequisites are complete. next picks the current
 * lesson, and allows and deferred compare against it. rememberReady and wasReady keep per-lesson
 * proof flags in a sub-compound of the course data.
 */
package com.elneren.megamalum;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;

final class CourseSequence {
	private static final String READY = "sequence_ready_proofs";

	private CourseSequence() {
	}

	/**
	 * Returns "" when every non-optional lesson is done. For example, with lessons A, B (optional)
	 * and C, and only A completed, the result is "C".
	 */
	static String next(List<CourseLesson> lessons, Predicate<String> completed) {
		return lessons.stream().filter(l -> !l.optional() && !completed.test(l.id()))
				.map(CourseLesson::id).findFirst().orElse("");
	}

	/**
	 * A completed lesson is never allowed. An optional lesson with no prerequisites is allowed at
	 * once, since allMatch on an empty list is true.
	 */
	static boolean allows(List<CourseLesson> lessons, CourseLesson lesson, Predicate<String> completed) {
		if (completed.test(lesson.id())) {
			return false;
		}
		return lesson.optional()
				? lesson.prerequisites().stream().allMatch(completed)
				: lesson.id().equals(next(lessons, completed));
	}

	static List<CourseLesson> deferred(List<CourseLesson> lessons, Predicate<String> completed,
			Predicate<String> active) {
		String current = next(lessons, completed);
		return lessons.stream().filter(l -> !l.optional() && !completed.test(l.id())
				&& !l.id().equals(current) && active.test(l.id())).toList();
	}

	/**
	 * Flags are only ever set. Passing false leaves any earlier flag in place. The compound is
	 * written back because getCompound returns a detached empty tag when the key is absent.
	 */
	static void rememberReady(CompoundTag data, String id, boolean ready) {
		if (!ready) {
			return;
		}
		CompoundTag proofs = data.getCompound(READY);
		proofs.putBoolean(id, true);
		data.put(READY, proofs);
	}

	static boolean wasReady(CompoundTag data, String id) {
		return data.getCompound(READY).getBoolean(id);
	}
}
