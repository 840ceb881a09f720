// Stand-in for Minecraft's ChunkStep: one generation step towards a chunk status.
package net.minecraft.world.level.chunk.status;

public record ChunkStep(ChunkStatus targetStatus) {
}
