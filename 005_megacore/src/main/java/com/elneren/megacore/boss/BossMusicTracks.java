package com.elneren.megacore.boss;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** Registry of tracks that may be selected by MegaCore Boss presentation. */
public final class BossMusicTracks {
	/**
	 * Concurrent set, so registration and lookup may happen on different threads.
	 */
	private static final Set<ResourceLocation> TRACKS = ConcurrentHashMap.newKeySet();

	static {
		// Runs at class load, before any register or contains call completes.
		register("megacore", "boss_battle");
	}

	private BossMusicTracks() {
	}

	/** Registers tracks under the given namespace. */
	public static void register(String namespace, String... paths) {
		for (String path : paths) {
			TRACKS.add(ResourceLocation.fromNamespaceAndPath(namespace, path));
		}
	}

	public static boolean contains(ResourceLocation id) {
		return TRACKS.contains(id);
	}
}
