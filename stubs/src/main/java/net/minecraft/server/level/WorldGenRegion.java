// Stand-in for Minecraft's WorldGenRegion: the area around a generating chunk that features write to.
package net.minecraft.server.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStep;

public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final StaticCache2D<GenerationChunkHolder> cache;
    private final ChunkStep generatingStep;
    private final ChunkAccess center;

    public WorldGenRegion(ServerLevel level, StaticCache2D<GenerationChunkHolder> cache, ChunkStep generatingStep,
            ChunkAccess center) {
        this.level = level;
        this.cache = cache;
        this.generatingStep = generatingStep;
        this.center = center;
    }

    public ChunkPos getCenter() {
        return center.getPos();
    }

    @Override
    public ChunkAccess getChunk(int x, int z) {
        return level.getChunk(x, z);
    }

    /**
     * Ignores the status and requireChunk arguments and always reads the level, whereas the game's
     * region only serves chunks from its cache.
     */
    @Override
    public ChunkAccess getChunk(int x, int z, net.minecraft.world.level.chunk.status.ChunkStatus status,
            boolean requireChunk) {
        return level.getChunk(x, z);
    }

    @Override
    public boolean hasChunk(int x, int z) {
        // A fixed one-chunk square, while the game's region checks its cache's radius.
        return Math.abs(x - center.getPos().x) <= 1 && Math.abs(z - center.getPos().z) <= 1;
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public long getSeed() {
        return level.getSeed();
    }

    /** Only chunks within one chunk of the centre may be written. */
    @Override
    public boolean ensureCanWrite(BlockPos pos) {
        ChunkPos chunk = new ChunkPos(pos);
        return Math.abs(chunk.x - center.getPos().x) <= 1 && Math.abs(chunk.z - center.getPos().z) <= 1
                && !level.isOutsideBuildHeight(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        return ensureCanWrite(pos) && level.setBlock(pos, state, flags);
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean moving) {
        // Goes straight to the level without ensureCanWrite, unlike the game's region.
        return level.removeBlock(pos, moving);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return level.getBlockEntity(pos);
    }

    @Override
    public long getGameTime() {
        return level.getGameTime();
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }
}
