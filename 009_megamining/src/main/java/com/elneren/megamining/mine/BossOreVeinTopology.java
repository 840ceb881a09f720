/*
 * Defines fixed ore-vein shapes for boss arenas and maps them onto arena walls. Each shape cell is
 * an inset from the wall, an offset along it and a height. slots() pairs shape i with wall i, in
 * FAR, LEFT, RIGHT order, and flattens the result into immutable Slot lists. project() then turns
 * one slot into an arena-relative cell, given the arena center, its outward direction and its
 * half-extents.
 */
package com.elneren.megamining.mine;

import java.util.ArrayList;
import java.util.List;

/** Ore vein cell shapes on the walls of a boss arena and their projection into arena coordinates. */
public final class BossOreVeinTopology {
    /**
     * Matches the four cells in each introductory shape; the catalog constant likewise matches the
     * six cells in each catalog shape.
     */
    public static final int INTRODUCTORY_BLOCKS_PER_VEIN = 4;
    public static final int CATALOG_BLOCKS_PER_VEIN = 6;

    /**
     * Shape i becomes resource i on the i-th wall passed to slots, so this order decides which
     * wall each resource lands on.
     */
    private static final List<List<ShapeCell>> INTRODUCTORY_SHAPES = List.of(
            List.of(cell(1, 2, 1), cell(1, 3, 1), cell(1, 3, 2), cell(2, 3, 2)),
            List.of(cell(1, -2, 1), cell(1, -3, 1), cell(1, -3, 2), cell(2, -3, 2)),
            List.of(cell(1, 2, 2), cell(1, 3, 2), cell(1, 3, 1), cell(2, 3, 2)));

    private static final List<List<ShapeCell>> CATALOG_SHAPES = List.of(
            List.of(
                    cell(1, 1, 1),
                    cell(1, 2, 1),
                    cell(1, 2, 2),
                    cell(1, 3, 2),
                    cell(1, 3, 3),
                    cell(2, 2, 2)),
            List.of(
                    cell(1, -1, 1),
                    cell(1, -2, 1),
                    cell(1, -2, 2),
                    cell(1, -3, 2),
                    cell(1, -3, 3),
                    cell(2, -2, 2)),
            List.of(
                    cell(1, -1, 2),
                    cell(1, 0, 2),
                    cell(1, 0, 1),
                    cell(1, 1, 1),
                    cell(1, 2, 1),
                    cell(2, 0, 2)));

    private BossOreVeinTopology() {}

    public static List<Slot> introductorySlots() {
        // Yields 12 slots, four cells for each of three resources.
        return slots(INTRODUCTORY_SHAPES, List.of(Wall.FAR, Wall.LEFT, Wall.RIGHT));
    }

    public static List<Slot> catalogSlots() {
        return slots(CATALOG_SHAPES, List.of(Wall.FAR, Wall.LEFT, Wall.RIGHT));
    }

    public static Cell project(
            Slot slot,
            int centerRight,
            int centerAhead,
            int outwardRight,
            int outwardAhead,
            int rightRadius,
            int aheadRadius) {
        // Only a unit step along one axis passes, such as (0,1) or (-1,0); a diagonal or zero
        // vector is rejected.
        if (Math.abs(outwardRight) + Math.abs(outwardAhead) != 1) {
            throw new IllegalArgumentException("Arena outward direction must be cardinal");
        }
        int normalRight;
        int normalAhead;
        // FAR faces the outward direction. LEFT and RIGHT are quarter turns of it: with outward
        // (0,1), LEFT gives (-1,0) and RIGHT gives (1,0).
        switch (slot.wall()) {
            case FAR -> {
                normalRight = outwardRight;
                normalAhead = outwardAhead;
            }
            case LEFT -> {
                normalRight = -outwardAhead;
                normalAhead = outwardRight;
            }
            case RIGHT -> {
                normalRight = outwardAhead;
                normalAhead = -outwardRight;
            }
            // The default keeps both normal components definitely assigned and is reached only if
            // Wall gains a constant.
            default -> throw new IllegalStateException("Unhandled vein wall " + slot.wall());
        }

        // A normal with no right component lies on the ahead axis, so the ahead radius is the
        // distance to that wall.
        int normalRadius = normalRight == 0 ? aheadRadius : rightRadius;
        int tangentRight = -normalAhead;
        int tangentAhead = normalRight;
        // Example: a FAR slot (inset 1, lateral 2, up 1), center (0,0), outward (0,1) and radii 5
        // and 7 give normal (0,1), radius 7 and tangent (-1,0), so the result is Cell(-2, 1, 6);
        // up is never shifted by a center height.
        return new Cell(
                centerRight
                        + normalRight * (normalRadius - slot.wallInset())
                        + tangentRight * slot.lateralOffset(),
                slot.upOffset(),
                centerAhead
                        + normalAhead * (normalRadius - slot.wallInset())
                        + tangentAhead * slot.lateralOffset());
    }

    private static List<Slot> slots(List<List<ShapeCell>> shapes, List<Wall> walls) {
        List<Slot> result = new ArrayList<>();
        for (int resourceIndex = 0; resourceIndex < walls.size(); resourceIndex++) {
            for (ShapeCell cell : shapes.get(resourceIndex)) {
                result.add(new Slot(
                        resourceIndex,
                        walls.get(resourceIndex),
                        cell.wallInset(),
                        cell.lateralOffset(),
                        cell.upOffset()));
            }
        }
        // The copy makes the returned list unmodifiable.
        return List.copyOf(result);
    }

    private static ShapeCell cell(int wallInset, int lateralOffset, int upOffset) {
        return new ShapeCell(wallInset, lateralOffset, upOffset);
    }

    private record ShapeCell(int wallInset, int lateralOffset, int upOffset) {}

    public enum Wall {
        FAR,
        LEFT,
        RIGHT
    }

    public record Slot(int resourceIndex, Wall wall, int wallInset, int lateralOffset, int upOffset) {}

    public record Cell(int right, int up, int ahead) {}
}
