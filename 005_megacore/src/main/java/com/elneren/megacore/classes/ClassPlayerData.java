/*
 * Persisted per-player class record. It holds the chosen class and whether the starter kit was
 * handed out, and it is encoded with a codec whose fields are optional.
 */
package com.elneren.megacore.classes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record ClassPlayerData(PlayerClass playerClass, boolean starterKitGranted) {
	public static final ClassPlayerData INITIAL = new ClassPlayerData(PlayerClass.NONE, false);

	/**
	 * Missing fields decode to NONE and false, so data saved without these keys still loads.
	 */
	public static final Codec<ClassPlayerData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			PlayerClass.CODEC.optionalFieldOf("class", PlayerClass.NONE).forGetter(ClassPlayerData::playerClass),
			Codec.BOOL.optionalFieldOf("starter_kit_granted", false)
					.forGetter(ClassPlayerData::starterKitGranted)).apply(instance, ClassPlayerData::new));

	public ClassPlayerData {
		// A null class is normalised to NONE, and that applies to every construction path, the
		// codec included.
		playerClass = playerClass == null ? PlayerClass.NONE : playerClass;
	}

	public ClassPlayerData withStarterKitGranted() {
		// Returns a new record, because records are immutable.
		return new ClassPlayerData(playerClass, true);
	}

}
