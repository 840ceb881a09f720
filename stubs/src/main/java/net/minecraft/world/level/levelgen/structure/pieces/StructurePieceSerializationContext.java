// Stand-in for Minecraft's StructurePieceSerializationContext: what saving and loading pieces needs.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Bundles a level's template manager and registries for piece saving.
 */
public record StructurePieceSerializationContext(StructureTemplateManager structureTemplateManager,
        RegistryAccess registryAccess) {
    public static StructurePieceSerializationContext fromLevel(net.minecraft.server.level.ServerLevel level) {
        return new StructurePieceSerializationContext(level.getStructureManager(), level.registryAccess());
    }
}
