package com.elneren.megacore.boss;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** Pure encounter state rules on the encounter NBT compound. */
public final class BossEncounterState {
	private BossEncounterState() {
	}

	public static BossEncounterPhase phase(final CompoundTag data) {
		// No marker yet means the encounter is waiting.
		if (data.getString("phase").isEmpty()) return BossEncounterPhase.WAITING;
		try {
			return BossEncounterPhase.valueOf(data.getString("phase"));
		} catch (final IllegalArgumentException e) {
			// Unknown phases are treated as retired.
			return BossEncounterPhase.RETIRED;
		}
	}

	public static UUID identity(final CompoundTag data, final UUID bodyId) {
		return data.hasUUID("encounter") ? data.getUUID("encounter") : bodyId;
	}

	public static boolean advance(final CompoundTag data, final UUID bodyId, final BossEncounterPhase next) {
		if (!phase(data).allows(next)) return false;
		// The first advance pins the encounter id to the current body UUID, and later handoffs
		// carry that id on.
		data.putUUID("encounter", identity(data, bodyId));
		data.putString("phase", next.name());
		// An absent revision reads as 0, so the first transition stores 1.
		data.putLong("revision", data.getLong("revision") + 1);
		return true;
	}

	public static CompoundTag handoff(final CompoundTag previousData, final UUID previousBodyId) {
		// Callers must rule out terminal phases first, because this throws for them.
		if (phase(previousData).terminal()) throw new IllegalStateException("Cannot transfer a terminal encounter");
		// The copy is taken before retiring. Example: at revision 3 the new body keeps 3, while
		// the old body becomes RETIRED at revision 4.
		var transferred = previousData.copy();
		transferred.putUUID("encounter", identity(previousData, previousBodyId));
		transferred.putString("phase", phase(previousData).name());
		// The handoff itself is an encounter revision while the previous physical body becomes terminal.
		advance(previousData, previousBodyId, BossEncounterPhase.RETIRED);
		return transferred;
	}
}
