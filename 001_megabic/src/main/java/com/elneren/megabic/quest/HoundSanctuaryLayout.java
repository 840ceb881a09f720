/*
 * Fixed sanctuary geometry as cell offsets: a 27 by 21 approach rectangle at the entrance and an
 * elliptical arena floor whose rim band gets walls, plus footprint bounds for the build box. Both
 * cell lists are built once and shared unmodifiable.
 */
package com.elneren.megabic.quest;

import java.util.ArrayList;
import java.util.List;

final class HoundSanctuaryLayout {
	static final int ARENA_OFFSET_Z = 32;
	static final int FOOTPRINT_MIN_X = -23;
	static final int FOOTPRINT_MAX_X = 23;
	static final int FOOTPRINT_MIN_Z = -7;
	static final int FOOTPRINT_MAX_Z = 54;

	private static final List<Cell> ARENA_FLOOR = createArenaFloor();
	private static final List<Cell> APPROACH_FLOOR = createApproachFloor();

	private HoundSanctuaryLayout() {
	}

	static List<Cell> arenaFloor() {
		return ARENA_FLOOR;
	}

	static List<Cell> approachFloor() {
		return APPROACH_FLOOR;
	}

	/**
	 * Walls fill the band from 0.80 out to the floor limit 1.08, except an open gap where z is at
	 * most -17 and |x| is at most 4. (17,0) gives 0.89, a wall; (16,0) gives 0.79, none.
	 */
	static boolean needsArenaWall(Cell cell) {
		double distance = square(cell.x() / 18.0) + square(cell.z() / 19.0);
		return distance >= 0.80 && (cell.z() > -17 || Math.abs(cell.x()) > 4);
	}

	private static List<Cell> createArenaFloor() {
		List<Cell> cells = new ArrayList<>();
		for (int x = -19; x <= 19; x++) {
			for (int z = -20; z <= 20; z++) {
				double distance = square(x / 18.0) + square(z / 19.0);
				if (distance <= 1.08) {
					cells.add(new Cell(x, z));
				}
			}
		}
		return List.copyOf(cells);
	}

	private static List<Cell> createApproachFloor() {
		List<Cell> cells = new ArrayList<>();
		for (int z = -4; z <= 16; z++) {
			for (int x = -13; x <= 13; x++) {
				cells.add(new Cell(x, z));
			}
		}
		return List.copyOf(cells);
	}

	private static double square(double value) {
		return value * value;
	}

	record Cell(int x, int z) {
	}
}
