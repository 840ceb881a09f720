// Stand-in for Minecraft's StructureManager: structure starts that reach a chunk.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final ServerLevel level;

    public StructureManager(ServerLevel level) {
        this.level = level;
    }

    /** Valid starts of matching structures referenced from the chunk, including its own. */
    public List<StructureStart> startsForStructure(ChunkPos pos, Predicate<Structure> predicate) {
        // Unlike the game, which follows only the chunk's references and fetches chunks at
        // STRUCTURE_REFERENCES status, this stub also adds the chunk's own starts and returns a
        // mutable list.
        ChunkAccess chunk = level.getChunkSource().getChunkNow(pos.x, pos.z);
        List<StructureStart> result = new ArrayList<>();
        chunk.getAllStarts().forEach((structure, start) -> {
            if (predicate.test(structure) && start.isValid()) result.add(start);
        });
        chunk.getAllReferences().forEach((structure, references) -> {
            if (!predicate.test(structure)) return;
            for (long reference : references) {
                if (reference == pos.toLong()) continue;
                StructureStart start = level.getChunkSource()
                        .getChunkNow(ChunkPos.getX(reference), ChunkPos.getZ(reference))
                        .getStartForStructure(structure);
                if (start != null && start.isValid() && !result.contains(start)) result.add(start);
            }
        });
        return result;
    }
}
