// Stand-in for Minecraft's StructurePlaceSettings: how a template is turned, clipped and processed.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructurePlaceSettings {
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;
    private BlockPos rotationPivot = BlockPos.ZERO;
    private boolean ignoreEntities;
    @Nullable
    private BoundingBox boundingBox;
    /**
     * These three are only stored and no getter reads them, whereas Minecraft's template placement
     * uses the known shape, entity finalizing and liquid setting.
     */
    private boolean knownShape;
    private boolean finalizeEntities;
    private LiquidSettings liquidSettings = LiquidSettings.APPLY_WATERLOGGING;
    private final List<StructureProcessor> processors = new ArrayList<>();

    public StructurePlaceSettings setMirror(Mirror mirror) { this.mirror = mirror; return this; }

    public StructurePlaceSettings setRotation(Rotation rotation) { this.rotation = rotation; return this; }

    public StructurePlaceSettings setRotationPivot(BlockPos pivot) { this.rotationPivot = pivot; return this; }

    public StructurePlaceSettings setIgnoreEntities(boolean ignoreEntities) { this.ignoreEntities = ignoreEntities; return this; }

    public StructurePlaceSettings setBoundingBox(BoundingBox boundingBox) { this.boundingBox = boundingBox; return this; }

    public StructurePlaceSettings setKnownShape(boolean knownShape) { this.knownShape = knownShape; return this; }

    public StructurePlaceSettings setFinalizeEntities(boolean finalizeEntities) { this.finalizeEntities = finalizeEntities; return this; }

    public StructurePlaceSettings setLiquidSettings(LiquidSettings liquidSettings) { this.liquidSettings = liquidSettings; return this; }

    public StructurePlaceSettings addProcessor(StructureProcessor processor) { processors.add(processor); return this; }

    public Mirror getMirror() { return mirror; }

    public Rotation getRotation() { return rotation; }

    public BlockPos getRotationPivot() { return rotationPivot; }

    public boolean isIgnoreEntities() { return ignoreEntities; }

    @Nullable
    public BoundingBox getBoundingBox() { return boundingBox; }

    public List<StructureProcessor> getProcessors() { return processors; }
}
