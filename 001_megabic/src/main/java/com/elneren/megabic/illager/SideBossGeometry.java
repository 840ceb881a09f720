/*
 * Computes world positions for a side boss and its reward chest from a planned structure start.
 * For an ordinary side boss the structure must be exactly one pool-element piece. The boss's
 * resident position and the loot template's main chest position are each rotated by that piece's
 * rotation, then shifted by its position. The undead castle instead scans its pieces for two
 * elements by name, taking the boss spot from one and the chest from the other. The level-based
 * overloads plan the location first and return empty when no plan is produced.
 */
package com.elneren.megabic.illager;

import com.elneren.megabic.loot.SideLocationLootTemplates;
import com.elneren.megacore.location.PreparedLocationWorldgen;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class SideBossGeometry {
    private SideBossGeometry() {}

    public record Anchors(BlockPos boss, BlockPos reward) {
    }

    public static Optional<Anchors> anchors(ServerLevel level, SideBossCatalog.Boss boss) {
        return PreparedLocationWorldgen.plan(level, boss.location()).map(p -> anchors(p.start(), boss));
    }

    public static Anchors anchors(StructureStart start, SideBossCatalog.Boss boss) {
        // Any other layout throws rather than guessing, because local template coordinates map to
        // the world through exactly one piece's rotation and position.
        if (start.getPieces().size() != 1 || !(start.getPieces().getFirst() instanceof PoolElementStructurePiece piece)) {
            throw new IllegalStateException("Side boss requires its reviewed single native piece: " + boss.location());
        }
        BlockPos resident = transform(piece, boss.resident());
        BlockPos chest = transform(piece, SideLocationLootTemplates.profile(boss.template()).main());
        return new Anchors(resident, chest);
    }

    public static Optional<Anchors> castle(ServerLevel level) {
        return PreparedLocationWorldgen.plan(level, ResourceLocation.parse("megabic:undead_castle")).map(p -> castle(p.start()));
    }

    public static Anchors castle(StructureStart start) {
        PoolElementStructurePiece root = null, body = null;
        for (StructurePiece raw : start.getPieces()) if (raw instanceof PoolElementStructurePiece p) {
            // Matching is by substring of the element's toString text, and both checks run on
            // every piece, so if several pieces match a name the last one in iteration order wins.
            if (p.getElement().toString().contains("eugene:plains_undead_castle")) root = p;
            if (p.getElement().toString().contains("eugene:ser_marrow")) body = p;
        }
        if (root == null || body == null) throw new IllegalStateException("Castle lost its authored reward or boss piece");
        // The boss anchor is one block above the local origin of the body piece, and the chest
        // comes from the root piece.
        return new Anchors(
                transform(body, new BlockPos(0, 1, 0)),
                transform(root, SideLocationLootTemplates.profile(ResourceLocation.parse("eugene:plains_undead_castle")).main()));
    }

    private static BlockPos transform(PoolElementStructurePiece piece, BlockPos local) {
        // Rotation turns about the local origin before translation; e.g. local (2,0,0) under
        // CLOCKWISE_90 becomes (0,0,2), and a piece at (100,64,200) then yields (100,64,202).
        return local.rotate(piece.getRotation()).offset(piece.getPosition());
    }
}
