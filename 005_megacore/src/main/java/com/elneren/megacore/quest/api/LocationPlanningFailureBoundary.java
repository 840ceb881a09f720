/*
 * Turns location-planning work into futures that report failure instead of throwing. `protect`
 * runs a supplier and turns a thrown RuntimeException into a failed future. `continueOnOwner`
 * waits for a prerequisite, hands the value through a dispatcher executor, and then runs the
 * continuation as a task on an owner executor.
 */
package com.elneren.megacore.quest.api;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.Supplier;

public final class LocationPlanningFailureBoundary {
	private LocationPlanningFailureBoundary() {
	}

	public static <T> CompletableFuture<T> protect(Supplier<CompletableFuture<T>> planning) {
		try {
			// requireNonNull throws NullPointerException, which is a RuntimeException, so a
			// supplier that returns null also ends in the failed future below rather than escaping
			// to the caller.
			return Objects.requireNonNull(planning.get(), "Location planning returned no future");
		} catch (RuntimeException failure) {
			return CompletableFuture.failedFuture(failure);
		}
	}

	public static <T, R> CompletableFuture<R> continueOnOwner(
			CompletableFuture<T> prerequisite,
			Executor dispatcher,
			Executor owner,
			Function<? super T, ? extends R> continuation
	) {
		Objects.requireNonNull(prerequisite, "Planning prerequisite is required");
		Objects.requireNonNull(dispatcher, "Planning dispatcher is required");
		Objects.requireNonNull(owner, "Planning owner executor is required");
		Objects.requireNonNull(continuation, "Planning continuation is required");
		// The dispatcher only hands off; the continuation itself runs on the owner
		// executor and its failure completes the returned future exceptionally.
		return prerequisite.thenComposeAsync(value -> {
			CompletableFuture<R> result = new CompletableFuture<>();
			// The composed future finishes only when this task completes `result`, so it stays
			// pending until the owner executor actually runs the task.
			owner.execute(() -> {
				try {
					result.complete(continuation.apply(value));
				} catch (Throwable failure) {
					result.completeExceptionally(failure);
				}
			});
			return result;
		}, dispatcher);
	}
}
