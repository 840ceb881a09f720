// Stand-in for Minecraft's chunk status tasks: the hook target of generation steps.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatusTasks {
    private ChunkStatusTasks() {
    }
}
