// Stand-in for Minecraft's StructurePiecesBuilder: collects pieces while a structure is laid out.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/**
 * Collects pieces; with none, its box is zero where Minecraft throws.
 */
public class StructurePiecesBuilder {
    private final List<StructurePiece> pieces = new ArrayList<>();

    public void addPiece(StructurePiece piece) {
        pieces.add(piece);
    }

    public boolean isEmpty() {
        return pieces.isEmpty();
    }

    public BoundingBox getBoundingBox() {
        return build().calculateBoundingBox();
    }

    public PiecesContainer build() {
        return new PiecesContainer(pieces);
    }
}
