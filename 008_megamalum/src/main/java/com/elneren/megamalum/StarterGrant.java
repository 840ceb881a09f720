/*
 * Tracks the starter handbook and up to two soulstones as immutable values. begin starts the grant
 * only once, deliver offers whatever is still pending through a Delivery callback that reports the
 * amount left over, and save and load persist the state in NBT.
 */
package com.elneren.megamalum;

import net.minecraft.nbt.CompoundTag;

/** Immutable retry coordinator for the starter handbook and Soulstone. */
public record StarterGrant(boolean started, boolean bookPending, int soulstoneRemaining) {
	public static final int STARTER_SOULSTONE = 2;

	public static final StarterGrant EMPTY = new StarterGrant(false, false, 0);

	/**
	 * Rejects soulstone counts outside 0 to 2, and rejects a pending book or pending stones before
	 * the grant has started.
	 */
	public StarterGrant {
		if (soulstoneRemaining < 0 || soulstoneRemaining > STARTER_SOULSTONE
				|| !started && (bookPending || soulstoneRemaining != 0))
			throw new IllegalArgumentException("Invalid starter entitlement");
	}

	public StarterGrant begin() {
		return started ? this : new StarterGrant(true, true, STARTER_SOULSTONE);
	}

	public StarterGrant recoverBook() {
		return started ? new StarterGrant(true, true, soulstoneRemaining) : this;
	}

	public boolean pending() {
		return bookPending || soulstoneRemaining > 0;
	}

	/** Attempts delivery without deleting an entitlement. */
	public StarterGrant deliver(boolean alreadyHasBook, Delivery delivery) {
		if (!started) return this;
		// When alreadyHasBook is true, the book is cleared without being offered; otherwise it
		// stays pending only if the offer reports it undelivered.
		boolean bookLeft = bookPending && !alreadyHasBook
				&& remaining(delivery, Kind.BOOK, 1) != 0;
		int stoneLeft = remaining(delivery, Kind.SOULSTONE, soulstoneRemaining);
		return new StarterGrant(true, bookLeft, stoneLeft);
	}

	/**
	 * offer returns how many of count were not delivered, and a zero count skips the call. With 2
	 * stones pending and a return of 1, one stone stays pending; a return below 0 or above count
	 * throws.
	 */
	private static int remaining(Delivery delivery, Kind kind, int count) {
		if (count == 0) return 0;
		int left = delivery.offer(kind, count);
		if (left < 0 || left > count) throw new IllegalStateException("Invalid inventory remainder");
		return left;
	}

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.putBoolean("started", started);
		tag.putBoolean("bookPending", bookPending);
		tag.putInt("soulstoneRemaining", soulstoneRemaining);
		return tag;
	}

	public static StarterGrant load(CompoundTag tag) {
		// An unstarted tag yields EMPTY whatever its other keys hold, and the stone count is
		// clamped to 0 to 2 so that stored values cannot fail the constructor.
		if (!tag.getBoolean("started")) return EMPTY;
		return new StarterGrant(true, tag.getBoolean("bookPending"),
				Math.clamp(tag.getInt("soulstoneRemaining"), 0, STARTER_SOULSTONE));
	}

	public enum Kind { BOOK, SOULSTONE }

	@FunctionalInterface
	public interface Delivery {
		int offer(Kind kind, int count);
	}
}
