/*
 * Pairs a location record with how a begin call resolved; only CREATED grants the caller placement
 * ownership.
 */
package com.elneren.megacore.location;

public record AuthoredLocationBeginResult(AuthoredLocationRecord record, Outcome outcome) {
	public enum Outcome {
		CREATED, JOINED_PREPARING, ALREADY_COMMITTED
	}

	public boolean placementOwnedByCaller() {
		return outcome == Outcome.CREATED;
	}
}
