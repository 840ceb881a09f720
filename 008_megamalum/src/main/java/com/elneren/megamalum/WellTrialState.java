/*
 * Per-player trial state: a random token set once when the trial begins, and a flag for a sample
 * still to be delivered. proof builds a tag binding owner and token, matches checks such a tag,
 * and save and load round-trip the state through NBT.
 */
package com.elneren.megamalum;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public record WellTrialState(UUID token, boolean samplePending) {
	public static final WellTrialState EMPTY = new WellTrialState(null, false);

	/**
	 * An already begun trial keeps its token and pending flag.
	 */
	public WellTrialState begin() {
		return token == null ? new WellTrialState(UUID.randomUUID(), true) : this;
	}

	public WellTrialState delivered() {
		return new WellTrialState(token, false);
	}

	/**
	 * False for EMPTY and for any tag missing either UUID.
	 */
	public boolean matches(UUID owner, CompoundTag proof) {
		return token != null && proof.hasUUID("owner") && proof.hasUUID("trial")
				&& proof.getUUID("owner").equals(owner) && proof.getUUID("trial").equals(token);
	}

	public CompoundTag proof(UUID owner) {
		if (token == null) {
			throw new IllegalStateException("Trial has not been accepted");
		}
		CompoundTag tag = new CompoundTag();
		tag.putUUID("owner", owner);
		tag.putUUID("trial", token);
		return tag;
	}

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		if (token != null) {
			tag.putUUID("trial", token);
		}
		tag.putBoolean("pending", samplePending);
		return tag;
	}

	/**
	 * Without a saved trial id the result is EMPTY and the pending flag is ignored.
	 */
	public static WellTrialState load(CompoundTag tag) {
		return tag.hasUUID("trial") ? new WellTrialState(tag.getUUID("trial"), tag.getBoolean("pending")) : EMPTY;
	}
}
