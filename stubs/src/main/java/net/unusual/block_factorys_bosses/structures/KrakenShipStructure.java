// Stand-in for Block Factory's Bosses' KrakenShipStructure: only the destroyed-ship pieces the project invokes.
package net.unusual.block_factorys_bosses.structures;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class KrakenShipStructure {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("block_factorys_bosses", "kraken_ship");

    private KrakenShipStructure() {
    }

    /** The ship's pieces in this chunk after its destruction: each template "<location>_destroyed" in the intact piece's place. */
    public static List<StructurePiece> buildDestPieces(ServerLevel level, ChunkPos chunk) {
        Structure ship = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(ID);
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        StructureTemplateManager templates = level.getStructureManager();
        StructureStart start = ship.generate(level.registryAccess(), generator, generator.getBiomeSource(),
                level.getChunkSource().randomState(), templates, level.getSeed(), chunk, 0, level, biome -> true);
        List<StructurePiece> wreck = new ArrayList<>();
        for (StructurePiece piece : start.getPieces()) {
            if (piece instanceof PoolElementStructurePiece pool && pool.getElement() instanceof SinglePoolElement single) {
                SinglePoolElement destroyed = new SinglePoolElement(single.location().withSuffix("_destroyed"));
                wreck.add(new PoolElementStructurePiece(templates, destroyed, pool.getPosition(), pool.getGroundLevelDelta(),
                        pool.getRotation(), destroyed.getBoundingBox(templates, pool.getPosition(), pool.getRotation()),
                        LiquidSettings.APPLY_WATERLOGGING));
            }
        }
        return wreck;
    }
}
