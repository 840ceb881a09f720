/*
 * Immutable pair of lesson flags persisted through CODEC. A missing field decodes as false, so
 * partial data loads as unset flags.
 */
package com.elneren.megacore.enchanting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Lesson progress stored on the player: enchanting table obtained and first enchantment applied. */
public record EnchantmentTutorialProgress(boolean tableObtained, boolean applied) {
	public static final EnchantmentTutorialProgress EMPTY = new EnchantmentTutorialProgress(false, false);
	public static final Codec<EnchantmentTutorialProgress> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.BOOL.optionalFieldOf("table_obtained", false).forGetter(EnchantmentTutorialProgress::tableObtained),
			Codec.BOOL.optionalFieldOf("applied", false).forGetter(EnchantmentTutorialProgress::applied))
			.apply(instance, EnchantmentTutorialProgress::new));

	/**
	 * Flags only ever go from false to true, and applying implies the table was obtained. For
	 * example, (false,false).observe(false,true) gives (true,true).
	 */
	public EnchantmentTutorialProgress observe(boolean table, boolean application) {
		return new EnchantmentTutorialProgress(tableObtained || table || application, applied || application);
	}

	/**
	 * Needs the learned state from the caller, since the record itself does not store whether a
	 * book was read.
	 */
	public boolean complete(boolean learned) {
		return learned && tableObtained && applied;
	}
}
