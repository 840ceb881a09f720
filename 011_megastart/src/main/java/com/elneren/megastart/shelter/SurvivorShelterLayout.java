/*
 * Holds the fixed block coordinates of an underground shelter, its shaft and its surface minehead,
 * and derives from them the checks that other code relies on. The seven rooms and six openings are
 * turned into a set of walkable x/z floor cells once, at class load. hasRoute searches that set
 * breadth-first to test whether two floor cells connect. belongsToPiece splits blocks among three
 * overlapping jigsaw boxes so that no block falls to more than one piece. footprint and its width,
 * height and depth give the combined extent of the building, the surface route and the surface
 * piece, and all state is static and immutable.
 */
package com.elneren.megastart.shelter;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shared geometry for the generated shelter and its minehead arrival.
 *
 * Tuple x/z is the local map grid; tuple y is measured upward from local y=0.
 */
final class SurvivorShelterLayout {
    static final int LAYOUT_VERSION = 18;

    static final int SURFACE_DEPTH = 28;
    /**
     * One below SURFACE_DEPTH, so y=27; belongsToPiece uses it as the boundary between the shaft
     * and the surface.
     */
    static final int SURFACE_FLOOR_Y = SURFACE_DEPTH - 1;

    /** Minehead platform, its egress and the space kept clear above it. */
    static final int MINEHEAD_CENTER_X = 0;
    static final int MINEHEAD_CENTER_Z = 25;
    static final int MINEHEAD_PLATFORM_MIN_X = -3;
    static final int MINEHEAD_PLATFORM_MAX_X = 3;
    static final int MINEHEAD_PLATFORM_MIN_Z = 22;
    static final int MINEHEAD_PLATFORM_MAX_Z = 28;
    static final int MINEHEAD_EGRESS_MIN_X = -1;
    static final int MINEHEAD_EGRESS_MAX_X = 1;
    static final int MINEHEAD_EGRESS_Z = 29;
    static final int MINEHEAD_CLEAR_MIN_Y = 28;
    static final int MINEHEAD_CLEAR_MAX_Y = 34;

    static final int SURFACE_DOOR_Z = 30;
    static final int SURFACE_FACADE_Z = 30;
    static final int SURFACE_LANDING_MIN_X = -2;
    static final int SURFACE_LANDING_MAX_X = 2;
    static final int SURFACE_LANDING_MIN_Z = 31;
    static final int SURFACE_LANDING_MAX_Z = 35;
    static final int SURFACE_APPROACH_CLEAR_MIN_Y = 28;
    static final int SURFACE_APPROACH_CLEAR_MAX_Y = 32;
    static final int SURFACE_EXTERIOR_ROUTE_MIN_X = -4;
    static final int SURFACE_EXTERIOR_ROUTE_MAX_X = 4;
    static final int SURFACE_EXTERIOR_ROUTE_MAX_Z = 42;

    /** Bounds of the main underground building. */
    static final int MIN_X = -16;
    static final int MAX_X = 16;
    static final int MIN_Y = -3;
    static final int MAX_Y = 6;
    static final int MIN_Z = -12;
    static final int MAX_Z = 18;

    /** Z of the gate archway. */
    static final int GATE_Z = 17;

    /**
     * The surface entry shares the minehead centre, (0, 25).
     */
    static final int SURFACE_ENTRY_CENTER_X = MINEHEAD_CENTER_X;
    static final int SURFACE_ENTRY_CENTER_Z = MINEHEAD_CENTER_Z;

    /** Route from the gate up to the surface. */
    static final int SURFACE_ROUTE_MIN_X = -3;
    static final int SURFACE_ROUTE_MAX_X = 3;
    static final int SURFACE_ROUTE_MIN_Y = -1;
    static final int SURFACE_ROUTE_MAX_Y = 33;
    /**
     * The route starts at the gate archway's z, so it overlaps the building from z=17 to z=18.
     */
    static final int SURFACE_ROUTE_MIN_Z = GATE_Z;
    static final int SURFACE_ROUTE_MAX_Z = 33;

    static final int PLANNING_REFERENCE_X = 11;
    static final int PLANNING_REFERENCE_Z = 2;

    /** Bounds of each jigsaw piece. */
    static final IntBox CORE_PIECE = new IntBox(MIN_X, MIN_Y, MIN_Z, MAX_X, MAX_Y, 27);
    static final IntBox SHAFT_PIECE = new IntBox(
        -2, 5, 23,
        2, 26, 27);
    static final IntBox SURFACE_PIECE = new IntBox(
        -5, SURFACE_FLOOR_Y, 20,
        5, 34, 30);

    /** Terrain-adaptation bounds for the surface piece, inset from it. */
    static final IntBox SURFACE_BEARDIFIER_PIECE = new IntBox(
        SURFACE_PIECE.minX() + 2, SURFACE_PIECE.minY(), SURFACE_PIECE.minZ() + 2,
        SURFACE_PIECE.maxX() - 2, SURFACE_PIECE.maxY() - 2, SURFACE_PIECE.maxZ() - 1);

    /**
     * Room bounds include the outer walls, and the arguments run x range, z range, then y range,
     * unlike IntBox.
     */
    static final Room HEARTH = new Room("hearth", -7, 7, -5, 6, -1, 6);
    static final Room ARRIVAL = new Room("arrival", -5, 5, -12, -5, -1, 5);
    static final Room FORGE = new Room("forge", -16, -7, -3, 4, -1, 5);
    static final Room COMMAND = new Room("command", 7, 16, -3, 4, -1, 5);
    static final Room GATE_TUNNEL = new Room("gate_tunnel", -3, 3, 6, 18, -1, 5);
    static final Room SCOUT_OFFICE = new Room("scout_office", 4, 14, 8, 17, -1, 4);
    static final Room APOTHECARY = new Room("apothecary", -14, -4, 8, 17, -1, 4);

    private static final List<Room> ROOMS = List.of(
        HEARTH,
        ARRIVAL,
        FORGE,
        COMMAND,
        GATE_TUNNEL,
        SCOUT_OFFICE,
        APOTHECARY
    );

    /**
     * Openings are inclusive and lie on the wall line two rooms share; arrival_to_hearth at z=-5
     * is both arrival's maxZ and hearth's minZ.
     */
    private static final List<Opening> OPENINGS = List.of(
        new Opening("arrival_to_hearth", -2, 2, -5, -5, 0, 3),
        new Opening("forge_to_hearth", -7, -7, -1, 1, 0, 3),
        new Opening("hearth_to_command", 7, 7, -1, 1, 0, 3),
        new Opening("hearth_to_gate", -1, 1, 6, 6, 0, 3),
        new Opening("gate_to_scout_office", 3, 4, 11, 13, 0, 3),
        new Opening("gate_to_apothecary", -4, -3, 11, 13, 0, 3)
    );

    /** Walkable floor (x,z): room interiors plus openings. */
    private static final Set<Cell> WALKABLE_FLOOR = createWalkableFloor();

    private SurvivorShelterLayout() {
    }

    static List<Room> rooms() {
        return ROOMS;
    }

    static List<Opening> openings() {
        return OPENINGS;
    }

    static Set<Cell> walkableFloor() {
        return WALKABLE_FLOOR;
    }

    /** Returns whether a block is owned by the named jigsaw piece. */
    static boolean belongsToPiece(PieceRegion region, int x, int y, int z) {
        IntBox box = switch (region) {
            case CORE -> CORE_PIECE;
            case SHAFT -> SHAFT_PIECE;
            case SURFACE -> SURFACE_PIECE;
        };
        if (!box.contains(x, y, z)) {
            return false;
        }
        // The rules are disjoint: core needs y<5 or z<23, shaft needs y>=5 and z>=23 below y=27,
        // and surface needs y>=27. For example, (0,5,23) lies in both the core and shaft boxes,
        // but only the shaft claims it.
        return switch (region) {
            case CORE -> y < 5 || z < 23;
            case SHAFT -> y >= 5 && y < SURFACE_FLOOR_Y && z >= 23;
            case SURFACE -> y >= SURFACE_FLOOR_Y;
        };
    }

    static int width() {
        // footprint() builds a new box on every call.
        IntBox footprint = footprint();
        return footprint.maxX() - footprint.minX() + 1;
    }

    static int height() {
        IntBox footprint = footprint();
        return footprint.maxY() - footprint.minY() + 1;
    }

    static int depth() {
        IntBox footprint = footprint();
        return footprint.maxZ() - footprint.minZ() + 1;
    }

    /**
     * Building alone: 33 wide, 10 high, 31 deep.
     */
    static int mainWidth() {
        return MAX_X - MIN_X + 1;
    }

    static int mainHeight() {
        return MAX_Y - MIN_Y + 1;
    }

    static int mainDepth() {
        return MAX_Z - MIN_Z + 1;
    }

    /**
     * The union is x -16..16, y -3..34, z -12..33, giving width 33, height 38 and depth 46;
     * CORE_PIECE and SHAFT_PIECE already fall inside it.
     */
    static IntBox footprint() {
        return new IntBox(
            Math.min(Math.min(MIN_X, SURFACE_ROUTE_MIN_X), SURFACE_PIECE.minX()),
            Math.min(Math.min(MIN_Y, SURFACE_ROUTE_MIN_Y), SURFACE_PIECE.minY()),
            Math.min(Math.min(MIN_Z, SURFACE_ROUTE_MIN_Z), SURFACE_PIECE.minZ()),
            Math.max(Math.max(MAX_X, SURFACE_ROUTE_MAX_X), SURFACE_PIECE.maxX()),
            Math.max(Math.max(MAX_Y, SURFACE_ROUTE_MAX_Y), SURFACE_PIECE.maxY()),
            Math.max(Math.max(MAX_Z, SURFACE_ROUTE_MAX_Z), SURFACE_PIECE.maxZ())
        );
    }

    /** Bounds of the main underground building alone. */
    static IntBox mainFootprint() {
        return new IntBox(MIN_X, MIN_Y, MIN_Z, MAX_X, MAX_Y, MAX_Z);
    }

    /** Floor reachability: breadth-first search over four-neighbour walkable cells. */
    static boolean hasRoute(Cell start, Cell destination) {
        // Cells off the floor fail at once; a walkable start equal to the destination returns true
        // on the first poll.
        if (!WALKABLE_FLOOR.contains(start) || !WALKABLE_FLOOR.contains(destination)) {
            return false;
        }

        ArrayDeque<Cell> open = new ArrayDeque<>();
        Set<Cell> visited = new HashSet<>();
        open.add(start);
        visited.add(start);
        while (!open.isEmpty()) {
            Cell current = open.removeFirst();
            if (current.equals(destination)) {
                return true;
            }
            for (Cell next : List.of(
                new Cell(current.x() + 1, current.z()),
                new Cell(current.x() - 1, current.z()),
                new Cell(current.x(), current.z() + 1),
                new Cell(current.x(), current.z() - 1)
            )) {
                // visited.add is false for a cell already seen, so each cell is queued at most
                // once and the search ends on the finite floor set.
                if (WALKABLE_FLOOR.contains(next) && visited.add(next)) {
                    open.addLast(next);
                }
            }
        }
        // The queue drained without reaching the destination, so the two cells lie in separate
        // floor regions.
        return false;
    }

    private static Set<Cell> createWalkableFloor() {
        Set<Cell> cells = new HashSet<>();
        for (Room room : ROOMS) {
            // Both bounds are exclusive, which skips the wall ring; hearth's x -7..7 and z -5..6
            // give interior x -6..6 and z -4..5.
            for (int x = room.minX() + 1; x < room.maxX(); x++) {
                for (int z = room.minZ() + 1; z < room.maxZ(); z++) {
                    cells.add(new Cell(x, z));
                }
            }
        }
        // Openings are inclusive and fill the wall cells between two interiors; without them each
        // room would be an isolated island.
        for (Opening opening : OPENINGS) {
            for (int x = opening.minX(); x <= opening.maxX(); x++) {
                for (int z = opening.minZ(); z <= opening.maxZ(); z++) {
                    cells.add(new Cell(x, z));
                }
            }
        }
        // Set.copyOf returns an unmodifiable set, so callers of walkableFloor() cannot alter it.
        return Set.copyOf(cells);
    }

    /**
     * Keyed by x and z only, so height is ignored; record equality lets it serve as a hash-set
     * key.
     */
    record Cell(int x, int z) {
    }

    enum PieceRegion {
        CORE,
        SHAFT,
        SURFACE
    }

    record IntBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        IntBox {
            // Equal min and max are allowed, giving a box one block thick.
            if (minX > maxX || minY > maxY || minZ > maxZ) {
                throw new IllegalArgumentException("Invalid shelter footprint");
            }
        }

        /**
         * All six bounds are inclusive.
         */
        boolean contains(int x, int y, int z) {
            return x >= minX && x <= maxX
                && y >= minY && y <= maxY
                && z >= minZ && z <= maxZ;
        }
    }

    record Room(String name, int minX, int maxX, int minZ, int maxZ, int minY, int maxY) {
        Room {
            // Max must exceed min on every axis; a room whose max is min+1 passes this check but
            // yields no interior floor cells.
            if (minX >= maxX || minZ >= maxZ || minY >= maxY) {
                throw new IllegalArgumentException("Invalid shelter room " + name);
            }
        }
    }

    record Opening(String name, int minX, int maxX, int minZ, int maxZ, int minY, int maxY) {
        Opening {
            // Equal bounds are allowed, so an opening can be one cell thick, as each one here is
            // on at least one axis.
            if (minX > maxX || minZ > maxZ || minY > maxY) {
                throw new IllegalArgumentException("Invalid shelter opening " + name);
            }
        }
    }
}
