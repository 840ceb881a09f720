// Stand-in for Minecraft's ChunkAccess: one chunk column's blocks, heights and structure starts.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.FluidState;

public abstract class ChunkAccess extends net.neoforged.neoforge.attachment.AttachmentHolder implements BlockGetter, LevelHeightAccessor {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    private final Map<Structure, StructureStart> structureStarts = new LinkedHashMap<>();
    private final Map<Structure, LongSet> structureReferences = new LinkedHashMap<>();
    private boolean unsaved;
    protected long inhabitedTime;

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor levelHeightAccessor) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = levelHeightAccessor;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Nullable
    public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving);

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return levelHeightAccessor.getMinBuildHeight();
    }

    /** Y of the highest block the heightmap counts in the column (x, z are block or local coordinates). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int blockX = chunkPos.getMinBlockX() + (x & 15);
        int blockZ = chunkPos.getMinBlockZ() + (z & 15);
        // Works the height out on each call, from the level or by scanning the column top down,
        // where Minecraft reads the chunk's stored heightmap.
        if (levelHeightAccessor instanceof net.minecraft.world.level.Level level) return level.getHeight(type, blockX, blockZ) - 1;
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getBlockState(new BlockPos(blockX, y, blockZ)))) return y;
        }
        return getMinBuildHeight() - 1;
    }

    @Nullable
    public StructureStart getStartForStructure(Structure structure) {
        return structureStarts.get(structure);
    }

    public void setStartForStructure(Structure structure, StructureStart start) {
        structureStarts.put(structure, start);
        unsaved = true;
    }

    public Map<Structure, StructureStart> getAllStarts() {
        return java.util.Collections.unmodifiableMap(structureStarts);
    }

    public LongSet getReferencesForStructure(Structure structure) {
        return structureReferences.getOrDefault(structure, new LongOpenHashSet());
    }

    public Map<Structure, LongSet> getAllReferences() {
        return java.util.Collections.unmodifiableMap(structureReferences);
    }

    public void addReferenceForStructure(Structure structure, long reference) {
        structureReferences.computeIfAbsent(structure, ignored -> new LongOpenHashSet()).add(reference);
        unsaved = true;
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    public abstract void setBlockEntity(net.minecraft.world.level.block.entity.BlockEntity blockEntity);

    /** Loads saved data (with its "x", "y", "z") into the block entity standing there. */
    public abstract void setBlockEntityNbt(net.minecraft.nbt.CompoundTag tag);

    /** The 16-block sections from the bottom of the build range up. */
    public LevelChunkSection[] getSections() {
        // Builds new section objects on each call, where Minecraft returns the chunk's own stored
        // section array.
        LevelChunkSection[] sections = new LevelChunkSection[getHeight() >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(this, getMinBuildHeight() + (i << 4));
        return sections;
    }

    public abstract net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getNoiseBiome(int quartX, int quartY, int quartZ);

    public long getInhabitedTime() {
        return inhabitedTime;
    }
}
