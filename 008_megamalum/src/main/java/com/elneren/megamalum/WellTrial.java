/*
 * Copies a player's well trial compound onto the new player entity when the player is cloned, and
 * looks up the well's singleton location record while it is preparing or committed.
 */
package com.elneren.megamalum;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.location.LocationLifecycle;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class WellTrial {
	private static final String DATA = "megamalum:well_trial";

	private WellTrial() {
	}

	public static void register() {
		NeoForge.EVENT_BUS.addListener(WellTrial::clonePlayer);
	}

	/**
	 * Returns null, not an empty Optional, when no record exists or it is in another state.
	 */
	static AuthoredLocationRecord record(ServerPlayer player) {
		return AuthoredLocationAuthority.record(player.getServer(),
				LocationKey.worldSingleton(WellWorldgen.ID))
				.filter(record -> record.lifecycle() == LocationLifecycle.PREPARING
						|| record.lifecycle() == LocationLifecycle.COMMITTED)
				.orElse(null);
	}

	private static void clonePlayer(PlayerEvent.Clone event) {
		if (event.getOriginal().getPersistentData().contains(DATA)) {
			// The compound is copied so the old and new player do not share one tag.
			event.getEntity().getPersistentData().put(DATA,
					event.getOriginal().getPersistentData().getCompound(DATA).copy());
		}
	}
}
