/*
 * Produces a fixed, ordered list of block placements, in local coordinates, for a shelter of rooms
 * joined by a tunnel and a vertical shaft that rises to a surface minehead. createPlacements is
 * the only non-private method, and it calls the private helpers in an order that groups the list
 * by BuildStage: clear, shell, carve, then decorate. Room and opening boxes come from
 * SurvivorShelterLayout, while the surface route, furniture, supports and lights use coordinates
 * written inline. Every helper appends through add, and wall, floor and ceiling blocks come from
 * small position hashes, so the same coordinates always get the same block.
 */
package com.elneren.megastart.shelter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
final class SurvivorShelterPlan {
    /**
     * createPlacements emits all CLEAR entries first, then SHELL, then CARVE, then DECORATE, which
     * matches this declaration order.
     */
    enum BuildStage {
        CLEAR,
        SHELL,
        CARVE,
        DECORATE
    }

    /**
     * The suffixes on the log constants follow their use below: _Y for vertical posts, _X for
     * beams laid in loops that vary x, and _Z for beams laid in loops that vary z.
     */
    enum BlockKind {
        CLEAR_CANOPY,
        AIR,
        GRASS_BLOCK,
        TUFF,
        DEEPSLATE,
        COBBLED_DEEPSLATE,
        STONE_BRICKS,
        CRACKED_STONE_BRICKS,
        MOSSY_STONE_BRICKS,
        MOSSY_COBBLESTONE,
        POLISHED_ANDESITE,
        SPRUCE_LOG_Y,
        SPRUCE_LOG_X,
        SPRUCE_LOG_Z,
        SPRUCE_PLANKS,
        CAMPFIRE,
        SPRUCE_SLAB,
        HAY_BLOCK,
        BROWN_CARPET,
        BARREL,
        CHEST,
        BLAST_FURNACE,
        SMITHING_TABLE,
        ANVIL,
        CAULDRON,
        CRAFTING_TABLE,
        CARTOGRAPHY_TABLE,
        LECTERN,
        BOOKSHELF,
        CHISELED_BOOKSHELF,
        POTTED_FERN,
        GREEN_CARPET,
        IRON_BARS,
        POLISHED_DEEPSLATE,
        HANGING_LANTERN,
        STANDING_LANTERN,
        LADDER_WEST,
        WALL_TORCH_EAST,
        SPRUCE_DOOR_LOWER,
        SPRUCE_DOOR_UPPER
    }

    /**
     * A position relative to the plan's origin; y 27 is the minehead deck and y -1 the floor row.
     */
    record LocalPos(int x, int y, int z) {
    }

    /**
     * One entry in the build list; nothing here stops two entries from sharing a position.
     */
    record Placement(BuildStage stage, LocalPos position, BlockKind block) {
    }

    private SurvivorShelterPlan() {
    }

    /**
     * Positions repeat across calls: for example, carveInterior writes AIR inside boxes that
     * addFoundationAndShell has already walled, and addSurfaceRouteDetails lays a floor over the
     * tunnel shell's bottom row. Reordering these calls therefore changes which entry for a
     * position comes last, and it also breaks the grouping by stage.
     */
    static List<Placement> createPlacements() {
        List<Placement> placements = new ArrayList<>();
        // Runs before any shell, so the only CLEAR entries sit at the head of the list.
        addSurfaceVisibilityClearance(placements);

        // All room shells are emitted before any carving, so a carve pass never comes before a
        // wall that it later cuts through.
        for (SurvivorShelterLayout.Room room : SurvivorShelterLayout.rooms()) {
            addFoundationAndShell(placements, room);
        }
        // The route shell is added after the room shells but before the carving, so the route's
        // boxes follow the same shell-then-carve order as the rooms.
        addSurfaceRouteShell(placements);
        for (SurvivorShelterLayout.Room room : SurvivorShelterLayout.rooms()) {
            carveInterior(placements, room);
        }
        // Openings use inclusive bounds, unlike carveInterior, so they cut through the one-block
        // walls that interior carving leaves in place.
        for (SurvivorShelterLayout.Opening opening : SurvivorShelterLayout.openings()) {
            carveOpening(placements, opening);
        }
        // Carving the route runs after the opening cuts; the minehead is added right after it,
        // which opens the DECORATE group.
        carveSurfaceRoute(placements);
        addSurfaceMinehead(placements);

        // Every call from here on adds only DECORATE entries, so they form the tail of the list.
        addFloors(placements);
        addSupports(placements);
        addHearth(placements);
        addArrival(placements);
        addForge(placements);
        addCommandPost(placements);
        addScoutOffice(placements);
        addApothecary(placements);
        addGate(placements);
        addSurfaceRouteDetails(placements);
        addLighting(placements);
        // Returns an unmodifiable copy, so callers cannot add to or remove from the plan.
        return List.copyOf(placements);
    }

    /**
     * Covers x -5..5, y 28..34, z 20..30: 11 by 7 by 11, or 847 CLEAR_CANOPY entries. This box
     * contains the whole minehead footprint and roof, which span x -3..3, y 27..33, z 22..29,
     * apart from the deck row at y 27.
     */
    private static void addSurfaceVisibilityClearance(List<Placement> placements) {
        // Clear the surface volume around the minehead.
        for (int z = 20; z <= 30; z++) {
            for (int x = -5; x <= 5; x++) {
                for (int y = 28; y <= 34; y++) {
                    add(placements, BuildStage.CLEAR, x, y, z, BlockKind.CLEAR_CANOPY);
                }
            }
        }
    }

    /**
     * For each column of the room's footprint, fills a foundation from y -3 up to minY - 1, then
     * adds only the outer faces of the room's box. If minY is -3 or lower, the foundation loop
     * does not run.
     */
    private static void addFoundationAndShell(List<Placement> placements, SurvivorShelterLayout.Room room) {
        for (int x = room.minX(); x <= room.maxX(); x++) {
            for (int z = room.minZ(); z <= room.maxZ(); z++) {
                // The foundation always uses the general rock mix, whatever the room, because the
                // palette selection below applies only to the boundary blocks.
                for (int y = -3; y < room.minY(); y++) {
                    add(placements, BuildStage.SHELL, x, y, z, shellKind(x, y, z));
                }

                for (int y = room.minY(); y <= room.maxY(); y++) {
                    // A block counts as boundary when it lies on any of the six faces; for a room
                    // 3 wide in every axis, only the single centre block is left out.
                    boolean boundary = x == room.minX() || x == room.maxX()
                            || y == room.minY() || y == room.maxY()
                            || z == room.minZ() || z == room.maxZ();
                    if (boundary) {
                        BlockKind kind;
                        // The scout office must be tested first, because protectedWorkroom also
                        // returns true for it; swapping the two branches would give it the
                        // workroom palette.
                        if (room == SurvivorShelterLayout.SCOUT_OFFICE) {
                            kind = scoutOfficeShellKind(x, y, z);
                        } else if (protectedWorkroom(room)) {
                            kind = workroomShellKind(x, y, z);
                        } else {
                            kind = shellKind(x, y, z);
                        }
                        add(placements, BuildStage.SHELL, x, y, z, kind);
                    }
                }
            }
        }
    }

    /**
     * Exclusive bounds on every axis leave a one-block wall on each face. A room only 1 or 2
     * blocks across in any axis gets no AIR at all: for minX 4 and maxX 5, the loop from 5 while x
     * < 5 never runs.
     */
    private static void carveInterior(List<Placement> placements, SurvivorShelterLayout.Room room) {
        for (int x = room.minX() + 1; x < room.maxX(); x++) {
            for (int z = room.minZ() + 1; z < room.maxZ(); z++) {
                for (int y = room.minY() + 1; y < room.maxY(); y++) {
                    add(placements, BuildStage.CARVE, x, y, z, BlockKind.AIR);
                }
            }
        }
    }

    /**
     * Unlike carveInterior, this carves the whole box, including any cells that overlap room
     * walls.
     */
    private static void carveOpening(List<Placement> placements, SurvivorShelterLayout.Opening opening) {
        for (int x = opening.minX(); x <= opening.maxX(); x++) {
            for (int z = opening.minZ(); z <= opening.maxZ(); z++) {
                for (int y = opening.minY(); y <= opening.maxY(); y++) {
                    add(placements, BuildStage.CARVE, x, y, z, BlockKind.AIR);
                }
            }
        }
    }

    private static void addSurfaceRouteShell(List<Placement> placements) {
        // Tunnel to the shaft, then the vertical shaft up to the surface.
        addBoxShell(placements, -2, 2, -1, 4, 17, 24);
        addBoxShell(placements, -2, 2, -1, 27, 23, 27);
    }

    /**
     * Each carve is one block inside the matching shell on x and y. The shaft's carve reaches y
     * 30, above the shell top at y 27, and the last box clears x -3..3, y 28..34 over the
     * minehead.
     */
    private static void carveSurfaceRoute(List<Placement> placements) {
        fill(placements, BuildStage.CARVE, -1, 1, 0, 3, 17, 24, BlockKind.AIR);
        fill(placements, BuildStage.CARVE, -1, 1, 0, 30, 24, 26, BlockKind.AIR);
        fill(placements, BuildStage.CARVE, -3, 3, 28, 34, 22, 29, BlockKind.AIR);
    }

    /**
     * Builds a 7 by 7 deck at y 27 with a mossy rim and plank middle, a three-block step at z 29,
     * log posts up to y 31, a ring of beams at y 32, a slab roof at y 33, and two lanterns.
     */
    private static void addSurfaceMinehead(List<Placement> placements) {
        for (int x = -3; x <= 3; x++) {
            for (int z = 22; z <= 28; z++) {
                if (x == 0 && z == 25) {
                    continue; // keep the shaft opening clear
                }
                // The rim is the outer ring of the 7 by 7 square, so 24 cells are mossy and 24 are
                // planks, once the skipped shaft cell at (0, 25) is left out.
                boolean rim = x == -3 || x == 3 || z == 22 || z == 28;
                add(placements, BuildStage.DECORATE, x, 27, z,
                        rim ? BlockKind.MOSSY_STONE_BRICKS : BlockKind.SPRUCE_PLANKS);
            }
        }
        for (int x = -1; x <= 1; x++) {
            add(placements, BuildStage.DECORATE, x, 27, 29, BlockKind.STONE_BRICKS);
        }
        // The fifth post, at (2, 28, 25), stands midway along the x 2 side, under the z-running
        // beam laid at (2, 32, 25).
        for (LocalPos post : List.of(
                new LocalPos(-2, 28, 23),
                new LocalPos(2, 28, 23),
                new LocalPos(-2, 28, 27),
                new LocalPos(2, 28, 27),
                new LocalPos(2, 28, 25))) {
            for (int y = post.y(); y <= 31; y++) {
                add(placements, BuildStage.DECORATE, post.x(), y, post.z(), BlockKind.SPRUCE_LOG_Y);
            }
        }
        // X beams at z 23 and z 27, plus Z beams at x ±2 for z 24..26, close a 5 by 5 ring at y 32
        // over the post tops.
        for (int x = -2; x <= 2; x++) {
            add(placements, BuildStage.DECORATE, x, 32, 23, BlockKind.SPRUCE_LOG_X);
            add(placements, BuildStage.DECORATE, x, 32, 27, BlockKind.SPRUCE_LOG_X);
        }
        for (int z = 24; z <= 26; z++) {
            add(placements, BuildStage.DECORATE, -2, 32, z, BlockKind.SPRUCE_LOG_Z);
            add(placements, BuildStage.DECORATE, 2, 32, z, BlockKind.SPRUCE_LOG_Z);
        }
        for (int x = -3; x <= 3; x++) {
            for (int z = 22; z <= 28; z++) {
                add(placements, BuildStage.DECORATE, x, 33, z, BlockKind.SPRUCE_SLAB);
            }
        }
        // Each lantern sits directly under a y-32 beam block, at (0, 32, 23) and (0, 32, 27).
        add(placements, BuildStage.DECORATE, 0, 31, 23, BlockKind.HANGING_LANTERN);
        add(placements, BuildStage.DECORATE, 0, 31, 27, BlockKind.HANGING_LANTERN);
    }

    /**
     * Lays the tunnel floor, adds frames around the shaft, runs a ladder up the x 1 side and puts
     * torches on the x -1 side.
     */
    private static void addSurfaceRouteDetails(List<Placement> placements) {
        // The tunnel shell's bottom is at y -1, so these 24 floor blocks fall on cells that the
        // shell pass already filled with rock.
        for (int z = 17; z <= 24; z++) {
            for (int x = -1; x <= 1; x++) {
                add(placements, BuildStage.DECORATE, x, -1, z, floorKind(x, z));
            }
        }

        addShaftFrames(placements);
        // The ladder runs from y 0 to y 28, one block above the deck at y 27, in the column at x 1
        // inside the shaft carve.
        for (int y = 0; y <= 28; y++) {
            add(placements, BuildStage.DECORATE, 1, y, 25, BlockKind.LADDER_WEST);
        }
        // Torch heights 3, 9, 16 and 23 each fall below or between the frame levels 6, 13, 20 and
        // 27 set in addShaftFrames.
        for (int y : new int[] {3, 9, 16, 23}) {
            add(placements, BuildStage.DECORATE, -1, y, 25, BlockKind.WALL_TORCH_EAST);
        }
    }

    /**
     * Each level traces a 5 by 5 ring on the shaft shell's outer faces at x ±2 and z 23/27. The y
     * 27 ring lies on the same row as the minehead deck and comes after it in the list.
     */
    private static void addShaftFrames(List<Placement> placements) {
        for (int y : new int[] {6, 13, 20, 27}) {
            for (int x = -2; x <= 2; x++) {
                add(placements, BuildStage.DECORATE, x, y, 23, BlockKind.SPRUCE_LOG_X);
                add(placements, BuildStage.DECORATE, x, y, 27, BlockKind.SPRUCE_LOG_X);
            }
            for (int z = 24; z <= 26; z++) {
                add(placements, BuildStage.DECORATE, -2, y, z, BlockKind.SPRUCE_LOG_Z);
                add(placements, BuildStage.DECORATE, 2, y, z, BlockKind.SPRUCE_LOG_Z);
            }
        }
    }

    /**
     * Places floor blocks at y -1 for each cell that SurvivorShelterLayout reports as walkable,
     * using the same floorKind hash as the tunnel floor.
     */
    private static void addFloors(List<Placement> placements) {
        for (SurvivorShelterLayout.Cell cell : SurvivorShelterLayout.walkableFloor()) {
            add(placements, BuildStage.DECORATE, cell.x(), -1, cell.z(), floorKind(cell.x(), cell.z()));
        }
    }

    /**
     * Raises four y 0..5 posts at x ±6, z -3 and z 4, joined by two x-running beams at y 5. Six
     * room frames with beams at y 4 follow.
     */
    private static void addSupports(List<Placement> placements) {
        for (LocalPos local : List.of(
                new LocalPos(-6, 0, -3),
                new LocalPos(6, 0, -3),
                new LocalPos(-6, 0, 4),
                new LocalPos(6, 0, 4))) {
            for (int y = 0; y <= 5; y++) {
                add(placements, BuildStage.DECORATE, local.x(), y, local.z(), BlockKind.SPRUCE_LOG_Y);
            }
        }
        for (int x = -6; x <= 6; x++) {
            add(placements, BuildStage.DECORATE, x, 5, -3, BlockKind.SPRUCE_LOG_X);
            add(placements, BuildStage.DECORATE, x, 5, 4, BlockKind.SPRUCE_LOG_X);
        }

        // The second frame covers x -13..-5, z 9..16, the same footprint as addApothecary's floor.
        addRoomFrame(placements, -14, -8, -2, 2, 4);
        addRoomFrame(placements, 8, 14, -2, 2, 4);
        addRoomFrame(placements, -4, 4, -10, -6, 4);
        addRoomFrame(placements, -2, 2, 8, 15, 4);
        addRoomFrame(placements, 6, 13, 9, 16, 4);
        addRoomFrame(placements, -13, -5, 9, 16, 4);
    }

    /**
     * Places four corner posts from y 0 to beamY and a perimeter of beams at beamY. Each corner at
     * beamY gets three entries, in order: a Y post, then an X beam, then a Z beam. If min exceeds
     * max, the beam loops add nothing, but the posts are still placed.
     */
    private static void addRoomFrame(List<Placement> placements, int minX, int maxX, int minZ, int maxZ, int beamY) {
        for (LocalPos post : List.of(
                new LocalPos(minX, 0, minZ),
                new LocalPos(maxX, 0, minZ),
                new LocalPos(minX, 0, maxZ),
                new LocalPos(maxX, 0, maxZ))) {
            for (int y = 0; y <= beamY; y++) {
                add(placements, BuildStage.DECORATE, post.x(), y, post.z(), BlockKind.SPRUCE_LOG_Y);
            }
        }
        for (int x = minX; x <= maxX; x++) {
            add(placements, BuildStage.DECORATE, x, beamY, minZ, BlockKind.SPRUCE_LOG_X);
            add(placements, BuildStage.DECORATE, x, beamY, maxZ, BlockKind.SPRUCE_LOG_X);
        }
        for (int z = minZ; z <= maxZ; z++) {
            add(placements, BuildStage.DECORATE, minX, beamY, z, BlockKind.SPRUCE_LOG_Z);
            add(placements, BuildStage.DECORATE, maxX, beamY, z, BlockKind.SPRUCE_LOG_Z);
        }
    }

    /**
     * Lays a 5 by 5 pad at y -1 over x -2..2 and z -1..3, with an andesite ring around a 3 by 3
     * brick centre. The campfire sits on the centre cell, at z 1, with a slab on each side at x
     * ±3.
     */
    private static void addHearth(List<Placement> placements) {
        for (int x = -2; x <= 2; x++) {
            for (int z = -1; z <= 3; z++) {
                // The ring holds 16 cells and the brick centre 9; for example, (1, 0) is brick and
                // (2, 0) is andesite.
                boolean edge = Math.abs(x) == 2 || z == -1 || z == 3;
                add(placements, BuildStage.DECORATE, x, -1, z,
                        edge ? BlockKind.POLISHED_ANDESITE : BlockKind.STONE_BRICKS);
            }
        }
        add(placements, BuildStage.DECORATE, 0, 0, 1, BlockKind.CAMPFIRE);
        add(placements, BuildStage.DECORATE, -3, 0, 1, BlockKind.SPRUCE_SLAB);
        add(placements, BuildStage.DECORATE, 3, 0, 1, BlockKind.SPRUCE_SLAB);
    }

    /**
     * For each of x -3 and 3, places a hay block at z -9 with carpet on top of it at y 1 and a
     * slab in front of it at z -8. Barrels follow at (0, 0, -10) and (-4, 0, -7).
     */
    private static void addArrival(List<Placement> placements) {
        for (int x : new int[] {-3, 3}) {
            add(placements, BuildStage.DECORATE, x, 0, -9, BlockKind.HAY_BLOCK);
            add(placements, BuildStage.DECORATE, x, 1, -9, BlockKind.BROWN_CARPET);
            add(placements, BuildStage.DECORATE, x, 0, -8, BlockKind.SPRUCE_SLAB);
        }
        add(placements, BuildStage.DECORATE, 0, 0, -10, BlockKind.BARREL);
        add(placements, BuildStage.DECORATE, -4, 0, -7, BlockKind.BARREL);
    }

    /**
     * Sets work blocks on the floor row y 0 in two lines, at z -1 and z 2, spaced two blocks apart
     * along x.
     */
    private static void addForge(List<Placement> placements) {
        add(placements, BuildStage.DECORATE, -14, 0, -1, BlockKind.BLAST_FURNACE);
        add(placements, BuildStage.DECORATE, -12, 0, -1, BlockKind.SMITHING_TABLE);
        add(placements, BuildStage.DECORATE, -10, 0, -1, BlockKind.ANVIL);
        add(placements, BuildStage.DECORATE, -13, 0, 2, BlockKind.CAULDRON);
        add(placements, BuildStage.DECORATE, -11, 0, 2, BlockKind.CRAFTING_TABLE);
        add(placements, BuildStage.DECORATE, -9, 0, 2, BlockKind.BARREL);
    }

    /**
     * The two barrels at x 14 are stacked at y 0 and y 1.
     */
    private static void addCommandPost(List<Placement> placements) {
        add(placements, BuildStage.DECORATE, 9, 0, -1, BlockKind.CARTOGRAPHY_TABLE);
        add(placements, BuildStage.DECORATE, 11, 0, -1, BlockKind.LECTERN);
        add(placements, BuildStage.DECORATE, 14, 0, -1, BlockKind.BARREL);
        add(placements, BuildStage.DECORATE, 14, 1, -1, BlockKind.BARREL);
        add(placements, BuildStage.DECORATE, 10, 0, 2, BlockKind.SPRUCE_SLAB);
        add(placements, BuildStage.DECORATE, 12, 0, 2, BlockKind.SPRUCE_SLAB);
    }

    /**
     * Lays planks over x 5..13, z 9..16, then log borders on the same cells. The borders therefore
     * follow the planks in the list at each edge position.
     */
    private static void addScoutOffice(List<Placement> placements) {
        for (int x = 5; x <= 13; x++) {
            for (int z = 9; z <= 16; z++) {
                add(placements, BuildStage.DECORATE, x, -1, z, BlockKind.SPRUCE_PLANKS);
            }
        }
        for (int x = 5; x <= 13; x++) {
            add(placements, BuildStage.DECORATE, x, -1, 9, BlockKind.SPRUCE_LOG_X);
            add(placements, BuildStage.DECORATE, x, -1, 16, BlockKind.SPRUCE_LOG_X);
        }
        for (int z = 10; z <= 15; z++) {
            add(placements, BuildStage.DECORATE, 5, -1, z, BlockKind.SPRUCE_LOG_Z);
            add(placements, BuildStage.DECORATE, 13, -1, z, BlockKind.SPRUCE_LOG_Z);
        }
        // Ceiling logs at y 4 on rows z 10, 12 and 15 span x 6..13; they mirror addApothecary's x
        // -13..-6.
        for (int z : new int[] {10, 12, 15}) {
            for (int x = 6; x <= 13; x++) {
                add(placements, BuildStage.DECORATE, x, 4, z, BlockKind.SPRUCE_LOG_X);
            }
        }
        add(placements, BuildStage.DECORATE, 8, 0, 11, BlockKind.LECTERN);
        add(placements, BuildStage.DECORATE, 8, 0, 12, BlockKind.CARTOGRAPHY_TABLE);
        add(placements, BuildStage.DECORATE, 8, 0, 13, BlockKind.BARREL);
        add(placements, BuildStage.DECORATE, 10, 0, 9, BlockKind.CHISELED_BOOKSHELF);
        // Items at y 1 rest on the block placed at y 0 just before them, as do the lanterns on the
        // barrels below.
        add(placements, BuildStage.DECORATE, 10, 1, 9, BlockKind.POTTED_FERN);
        add(placements, BuildStage.DECORATE, 11, 0, 9, BlockKind.BOOKSHELF);
        add(placements, BuildStage.DECORATE, 11, 1, 9, BlockKind.BOOKSHELF);
        add(placements, BuildStage.DECORATE, 12, 0, 9, BlockKind.BARREL);
        add(placements, BuildStage.DECORATE, 12, 1, 9, BlockKind.STANDING_LANTERN);
        add(placements, BuildStage.DECORATE, 6, 0, 15, BlockKind.SPRUCE_SLAB);
        add(placements, BuildStage.DECORATE, 7, 0, 15, BlockKind.BARREL);
        add(placements, BuildStage.DECORATE, 7, 1, 15, BlockKind.STANDING_LANTERN);
        add(placements, BuildStage.DECORATE, 11, 0, 16, BlockKind.BARREL);
        add(placements, BuildStage.DECORATE, 12, 0, 16, BlockKind.CHEST);
        // A 3 by 3 carpet over x 10..12, z 11..13 on the floor row y 0.
        for (int x = 10; x <= 12; x++) {
            for (int z = 11; z <= 13; z++) {
                add(placements, BuildStage.DECORATE, x, 0, z, BlockKind.GREEN_CARPET);
            }
        }
    }

    /**
     * Mirrors addScoutOffice's floor, border and ceiling pattern across x = 0, but with a
     * different furniture set.
     */
    private static void addApothecary(List<Placement> placements) {
        for (int x = -13; x <= -5; x++) {
            for (int z = 9; z <= 16; z++) {
                add(placements, BuildStage.DECORATE, x, -1, z, BlockKind.SPRUCE_PLANKS);
            }
        }
        for (int x = -13; x <= -5; x++) {
            add(placements, BuildStage.DECORATE, x, -1, 9, BlockKind.SPRUCE_LOG_X);
            add(placements, BuildStage.DECORATE, x, -1, 16, BlockKind.SPRUCE_LOG_X);
        }
        for (int z = 10; z <= 15; z++) {
            add(placements, BuildStage.DECORATE, -13, -1, z, BlockKind.SPRUCE_LOG_Z);
            add(placements, BuildStage.DECORATE, -5, -1, z, BlockKind.SPRUCE_LOG_Z);
        }
        for (int z : new int[] {10, 12, 15}) {
            for (int x = -13; x <= -6; x++) {
                add(placements, BuildStage.DECORATE, x, 4, z, BlockKind.SPRUCE_LOG_X);
            }
        }
        add(placements, BuildStage.DECORATE, -10, 0, 14, BlockKind.CRAFTING_TABLE);
        add(placements, BuildStage.DECORATE, -12, 0, 15, BlockKind.CAULDRON);
        add(placements, BuildStage.DECORATE, -13, 0, 14, BlockKind.BARREL);
        add(placements, BuildStage.DECORATE, -13, 1, 14, BlockKind.POTTED_FERN);
        add(placements, BuildStage.DECORATE, -13, 0, 10, BlockKind.CHISELED_BOOKSHELF);
        add(placements, BuildStage.DECORATE, -12, 0, 10, BlockKind.BOOKSHELF);
        add(placements, BuildStage.DECORATE, -11, 0, 10, BlockKind.BARREL);
        add(placements, BuildStage.DECORATE, -6, 0, 15, BlockKind.SPRUCE_SLAB);
        add(placements, BuildStage.DECORATE, -7, 0, 15, BlockKind.BARREL);
        add(placements, BuildStage.DECORATE, -7, 1, 15, BlockKind.STANDING_LANTERN);
        for (int x = -12; x <= -10; x++) {
            for (int z = 11; z <= 13; z++) {
                add(placements, BuildStage.DECORATE, x, 0, z, BlockKind.GREEN_CARPET);
            }
        }
    }

    /**
     * Uses the z 17 face, which is the tunnel shell's minZ. Bars go on the sides at x ±2 and on
     * the top row at y 3, leaving x -1..1, y 0..2 open as a 3 by 3 gap.
     */
    private static void addGate(List<Placement> placements) {
        for (int x = -2; x <= 2; x++) {
            for (int y = 0; y <= 3; y++) {
                if (Math.abs(x) == 2 || y == 3) {
                    add(placements, BuildStage.DECORATE, x, y, 17, BlockKind.IRON_BARS);
                }
            }
        }
        // Deepslate columns at x ±3 rise one block higher than the bars, to y 4.
        for (int x : new int[] {-3, 3}) {
            for (int y = 0; y <= 4; y++) {
                add(placements, BuildStage.DECORATE, x, y, 17, BlockKind.POLISHED_DEEPSLATE);
            }
        }
    }

    /**
     * Each of these 11 lanterns sits one block below a log placed earlier. The y 4 pair hangs
     * under the y 5 beams at z -3 and z 4, and the rest hang under y 4 frame beams or ceiling
     * logs. For example, (-10, 3, 12) sits under the apothecary log at (-10, 4, 12).
     */
    private static void addLighting(List<Placement> placements) {
        for (LocalPos local : List.of(
                new LocalPos(0, 4, -3),
                new LocalPos(0, 4, 4),
                new LocalPos(-11, 3, -2),
                new LocalPos(11, 3, -2),
                new LocalPos(0, 3, -10),
                new LocalPos(0, 3, 8),
                new LocalPos(0, 3, 15),
                new LocalPos(6, 3, 12),
                new LocalPos(-10, 3, 12),
                new LocalPos(10, 3, 10),
                new LocalPos(10, 3, 15))) {
            add(placements, BuildStage.DECORATE, local.x(), local.y(), local.z(), BlockKind.HANGING_LANTERN);
        }
    }

    /**
     * Mixes the scaled coordinates with XOR and reduces the result to 0..99. Of those 100 values,
     * 55 give tuff, 21 deepslate, 14 cobbled deepslate and 10 stone bricks.
     */
    private static BlockKind shellKind(int x, int y, int z) {
        // Math.floorMod keeps negative XOR results in 0..99. For example, (-1, 0, 0) gives -7349,
        // and floorMod yields 51, so tuff, where % would give -49. Likewise, (0, 0, 1) gives
        // 12289, variant 89, so cobbled deepslate.
        int variant = Math.floorMod(x * 7_349 ^ y * 9_151 ^ z * 12_289, 100);
        if (variant < 55) {
            return BlockKind.TUFF;
        }
        if (variant < 76) {
            return BlockKind.DEEPSLATE;
        }
        if (variant < 90) {
            return BlockKind.COBBLED_DEEPSLATE;
        }
        return BlockKind.STONE_BRICKS;
    }

    /**
     * Compares references, so only the exact constants held in SurvivorShelterLayout match.
     */
    private static boolean protectedWorkroom(SurvivorShelterLayout.Room room) {
        return room == SurvivorShelterLayout.FORGE
                || room == SurvivorShelterLayout.COMMAND
                || room == SurvivorShelterLayout.SCOUT_OFFICE
                || room == SurvivorShelterLayout.APOTHECARY;
    }

    /**
     * Uses different multipliers from shellKind, so the pattern does not repeat it. For example,
     * (1, 0, 0) gives 6271, variant 71, so stone bricks, while (0, 0, 0) gives 0, so cobbled
     * deepslate.
     */
    private static BlockKind workroomShellKind(int x, int y, int z) {
        int variant = Math.floorMod(x * 6_271 ^ y * 10_009 ^ z * 14_251, 100);
        if (variant < 62) {
            return BlockKind.COBBLED_DEEPSLATE;
        }
        if (variant < 86) {
            return BlockKind.STONE_BRICKS;
        }
        if (variant < 96) {
            return BlockKind.CRACKED_STONE_BRICKS;
        }
        return BlockKind.MOSSY_STONE_BRICKS;
    }

    /**
     * Boundary blocks at y 0 are always cobbled deepslate. The ceiling row at maxY never gets
     * andesite, while the other wall rows do for variants 96..99.
     */
    private static BlockKind scoutOfficeShellKind(int x, int y, int z) {
        if (y == 0) {
            return BlockKind.COBBLED_DEEPSLATE;
        }
        // For example, (1, 1, 0) gives 4441 ^ 7489 = 3096, variant 96. On a wall row that is
        // polished andesite, while the same variant on the ceiling row would be mossy stone
        // bricks.
        int variant = Math.floorMod(x * 4_441 ^ y * 7_489 ^ z * 10_903, 100);
        if (y == SurvivorShelterLayout.SCOUT_OFFICE.maxY()) {
            if (variant < 82) {
                return BlockKind.STONE_BRICKS;
            }
            if (variant < 94) {
                return BlockKind.CRACKED_STONE_BRICKS;
            }
            return BlockKind.MOSSY_STONE_BRICKS;
        }
        if (variant < 78) {
            return BlockKind.STONE_BRICKS;
        }
        if (variant < 89) {
            return BlockKind.CRACKED_STONE_BRICKS;
        }
        if (variant < 96) {
            return BlockKind.MOSSY_STONE_BRICKS;
        }
        return BlockKind.POLISHED_ANDESITE;
    }

    /**
     * Depends only on x and z, so a floor cell gets the same block wherever this is called. For
     * example, (0, 0) gives stone bricks, (0, 1) gives 8191, variant 91, so mossy, and (1, 0)
     * gives 4099, variant 99, so andesite.
     */
    private static BlockKind floorKind(int x, int z) {
        int variant = Math.floorMod(x * 4_099 ^ z * 8_191, 100);
        if (variant < 62) {
            return BlockKind.STONE_BRICKS;
        }
        if (variant < 82) {
            return BlockKind.CRACKED_STONE_BRICKS;
        }
        if (variant < 92) {
            return BlockKind.MOSSY_STONE_BRICKS;
        }
        return BlockKind.POLISHED_ANDESITE;
    }

    /**
     * Adds only the six faces of an inclusive box, all with shellKind. Its arguments come in axis
     * pairs (x, then y, then z), which differs from add's x, y, z order.
     */
    private static void addBoxShell(
            List<Placement> placements,
            int minX,
            int maxX,
            int minY,
            int maxY,
            int minZ,
            int maxZ) {
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    boolean boundary = x == minX || x == maxX
                            || y == minY || y == maxY
                            || z == minZ || z == maxZ;
                    if (boundary) {
                        add(placements, BuildStage.SHELL, x, y, z, shellKind(x, y, z));
                    }
                }
            }
        }
    }

    /**
     * Fills every cell of an inclusive box, with the same axis-pair argument order as addBoxShell;
     * if any min exceeds its max, it adds nothing.
     */
    private static void fill(
            List<Placement> placements,
            BuildStage stage,
            int minX,
            int maxX,
            int minY,
            int maxY,
            int minZ,
            int maxZ,
            BlockKind block) {
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    add(placements, stage, x, y, z, block);
                }
            }
        }
    }

    /**
     * Appends one entry with no bounds check and no duplicate check, so the order of calls alone
     * decides the list order.
     */
    private static void add(
            List<Placement> placements,
            BuildStage stage,
            int x,
            int y,
            int z,
            BlockKind block) {
        placements.add(new Placement(stage, new LocalPos(x, y, z), block));
    }
}
