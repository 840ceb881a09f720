package com.elneren.megacore.world;

import java.util.List;
import java.util.function.Predicate;

/**
 * One RiverPopulation per layer, each with its own cap; totals and caps add the two layers.
 */
public final class LayeredSpawnPopulation<P> {
	private final RiverPopulation<P> surface, cave;
	private final boolean localOnly;

	public LayeredSpawnPopulation(int surfaceCap, int caveCap, int chunks) {
		this(surfaceCap, caveCap, chunks, false);
	}

	/** With localOnly, room is judged by each player's local room only. */
	public LayeredSpawnPopulation(int surfaceCap, int caveCap, int chunks, boolean localOnly) {
		surface = new RiverPopulation<>(surfaceCap, chunks);
		cave = new RiverPopulation<>(caveCap, chunks);
		this.localOnly = localOnly;
	}

	public void add(List<P> actors, boolean surfaceState) { layer(surfaceState).add(actors); }

	/** At least one player still has room on the given layer. */
	public boolean hasRoom(List<P> actors, boolean surfaceState) {
		// False when there are no players.
		return actors.stream().anyMatch(actor -> room(actor, surfaceState));
	}

	/** Like the above, with each player's layer chosen by the predicate. */
	public boolean hasRoom(List<P> actors, Predicate<P> surfaceState) {
		return actors.stream().anyMatch(actor -> room(actor, surfaceState.test(actor)));
	}

	public boolean hasRoomSomewhere(List<P> actors) {
		// True when any player has room on either layer.
		return hasRoom(actors, true) || hasRoom(actors, false);
	}

	/** Room only when every player has room on that layer; false without players. */
	public boolean hasRoomForAll(List<P> actors, boolean surfaceState) {
		return !actors.isEmpty() && actors.stream().allMatch(actor -> room(actor, surfaceState));
	}

	/**
	 * Tests one player at a time so room is judged per player; localOnly switches to local room
	 * alone.
	 */
	private boolean room(P actor, boolean surfaceState) {
		List<P> one = List.of(actor);
		return localOnly ? layer(surfaceState).hasLocalRoomForAll(one) : layer(surfaceState).hasRoom(one);
	}

	private RiverPopulation<P> layer(boolean surfaceState) { return surfaceState ? surface : cave; }

	public int count() { return surface.count() + cave.count(); }
	public int globalCap() { return surface.globalCap() + cave.globalCap(); }
	public int count(boolean surfaceState) { return layer(surfaceState).count(); }
}
