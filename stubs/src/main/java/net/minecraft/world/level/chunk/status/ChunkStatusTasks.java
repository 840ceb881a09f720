// Stand-in for Minecraft's chunk status tasks: the generation steps the stand-in chunk source runs, and mixins hook.
package net.minecraft.world.level.chunk.status;

import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class ChunkStatusTasks {
    private ChunkStatusTasks() {
    }

    /** The surface step: here a block never set already reads as the generator's base column, so nothing is written. */
    public static CompletableFuture<ChunkAccess> generateSurface(WorldGenContext context, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> neighbors, ChunkAccess chunk) {
        return CompletableFuture.completedFuture(chunk);
    }

    /** The carver step: the stand-in generators have no carvers, so nothing is carved. */
    public static CompletableFuture<ChunkAccess> generateCarvers(WorldGenContext context, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> neighbors, ChunkAccess chunk) {
        return CompletableFuture.completedFuture(chunk);
    }

    /** The feature step: the generator decorates the chunk through the region around it. */
    public static CompletableFuture<ChunkAccess> generateFeatures(WorldGenContext context, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> neighbors, ChunkAccess chunk) {
        context.generator().applyBiomeDecoration(new WorldGenRegion(context.level(), neighbors, step, chunk), chunk,
                context.level().structureManager());
        return CompletableFuture.completedFuture(chunk);
    }
}
