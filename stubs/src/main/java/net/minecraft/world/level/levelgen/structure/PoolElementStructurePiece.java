// Stand-in for Minecraft's PoolElementStructurePiece: a placed pool element of a jigsaw structure.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class PoolElementStructurePiece extends StructurePiece {
    public static final StructurePieceType TYPE = PoolElementStructurePiece::new;

    protected final StructurePoolElement element;
    protected BlockPos position;
    private final int groundLevelDelta;
    protected final Rotation rotation;
    private final StructureTemplateManager structureTemplateManager;
    private final LiquidSettings liquidSettings;

    public PoolElementStructurePiece(StructureTemplateManager structureTemplateManager, StructurePoolElement element,
            BlockPos position, int groundLevelDelta, Rotation rotation, BoundingBox boundingBox,
            LiquidSettings liquidSettings) {
        super(TYPE, 0, boundingBox);
        this.structureTemplateManager = structureTemplateManager;
        this.element = element;
        this.position = position;
        this.groundLevelDelta = groundLevelDelta;
        this.rotation = rotation;
        this.liquidSettings = liquidSettings;
    }

    public PoolElementStructurePiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(TYPE, tag);
        this.structureTemplateManager = context.structureTemplateManager();
        // Always rebuilds a single element from the location, where Minecraft decodes any element
        // type through the pool element codec.
        this.element = new net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement(
                net.minecraft.resources.ResourceLocation.parse(tag.getCompound("pool_element").getString("location")));
        this.position = new BlockPos(tag.getInt("PosX"), tag.getInt("PosY"), tag.getInt("PosZ"));
        this.groundLevelDelta = tag.getInt("ground_level_delta");
        this.rotation = Rotation.valueOf(tag.getString("rotation"));
        // Fixed here; Minecraft reads the liquid settings back from the tag.
        this.liquidSettings = LiquidSettings.IGNORE_WATERLOGGING;
    }

    public StructurePoolElement getElement() {
        return element;
    }

    public BlockPos getPosition() {
        return position;
    }

    @Override
    public Rotation getRotation() {
        return rotation;
    }

    public int getGroundLevelDelta() {
        return groundLevelDelta;
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("PosX", position.getX());
        tag.putInt("PosY", position.getY());
        tag.putInt("PosZ", position.getZ());
        tag.putInt("ground_level_delta", groundLevelDelta);
        tag.putString("rotation", rotation.name());
        // Only single elements are written, and neither junctions nor liquid settings are saved,
        // unlike Minecraft.
        if (element instanceof net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement single) {
            CompoundTag pooled = new CompoundTag();
            pooled.putString("location", single.location().toString());
            tag.put("pool_element", pooled);
        }
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        // Passes on neither liquid settings nor pivot, which Minecraft's piece hands to the
        // element.
        element.place(structureTemplateManager, level, position, rotation, chunkBox, random);
    }

    @Override
    public void move(int x, int y, int z) {
        super.move(x, y, z);
        position = position.offset(x, y, z);
    }
}
