/*
 * Derives a seed for each fallback candidate batch. Batch 0 uses the plain base seed, which
 * combines the world seed, the structure id hash and the origin. Any other batch XORs in its
 * number after several multiply-and-shift mixing rounds, so neighbouring batches get widely
 * different seeds. The int hash is sign-extended when widened.
 */
package com.elneren.megacore.quest;

/** Pure fallback-candidate batch sequencing. */
final class FallbackCandidateBatchPolicy {
	private static final long BATCH_MIX_MULTIPLIER = 0x9E3779B97F4A7C15L;

	private FallbackCandidateBatchPolicy() {
	}

	static long seed(long worldSeed, int structureIdHash, long origin, long requestedBatch) {
		long baseSeed = worldSeed ^ structureIdHash ^ origin ^ 0x51A7BEEFL;
		long batch = normalize(requestedBatch);
		if (batch == 0L) {
			return baseSeed;
		}
		long mixed = batch * BATCH_MIX_MULTIPLIER;
		mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
		mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
		return baseSeed ^ (mixed ^ (mixed >>> 31));
	}

	static long next(long current) {
		// Negative inputs count as batch 0, and the counter wraps from Long.MAX_VALUE back to 0
		// instead of overflowing.
		long normalized = normalize(current);
		return normalized == Long.MAX_VALUE ? 0L : normalized + 1L;
	}

	static long normalize(long requestedBatch) {
		return Math.max(0L, requestedBatch);
	}
}
