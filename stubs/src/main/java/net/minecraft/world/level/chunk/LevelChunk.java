// Stand-in for Minecraft's LevelChunk: a loaded chunk, viewing the blocks its level keeps.
package net.minecraft.world.level.chunk;

import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Nullable
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        BlockState previous = level.getBlockState(pos);
        // The isMoving flag is ignored and the write goes through level.setBlock with flags 3,
        // unlike Minecraft, which writes the chunk's own section.
        if (!level.setBlock(pos, state, 3)) return null;
        setUnsaved(true);
        return previous;
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return level.getBlockEntity(pos);
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        level.setBlockEntity(blockEntity);
    }

    @Override
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        return level.getBiome(new BlockPos(quartX << 2, quartY << 2, quartZ << 2));
    }

    @Override
    public void setBlockEntityNbt(net.minecraft.nbt.CompoundTag tag) {
        BlockPos pos = new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null && level instanceof net.minecraft.server.level.ServerLevel server) {
            blockEntity.loadWithComponents(tag, server.registryAccess());
        }
    }

    /** Block entities of this chunk by position. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        // A new copy on each call, unlike Minecraft's live map of the chunk.
        Map<BlockPos, BlockEntity> result = new java.util.LinkedHashMap<>();
        level.blockEntities().forEach((pos, blockEntity) -> {
            if ((pos.getX() >> 4) == chunkPos.x && (pos.getZ() >> 4) == chunkPos.z) result.put(pos, blockEntity);
        });
        return result;
    }
}
