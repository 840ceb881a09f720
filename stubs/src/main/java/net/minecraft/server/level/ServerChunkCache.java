// Stand-in for Minecraft's ServerChunkCache: the generator, noise state and chunks of a server level.
package net.minecraft.server.level;

import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache extends net.minecraft.world.level.chunk.ChunkSource {
    final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState generatorState;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final Map<Long, Integer> tickets = new ConcurrentHashMap<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, RandomState randomState) {
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
        this.generatorState = new ChunkGeneratorStructureState(randomState, generator.getBiomeSource(), level.getSeed(), java.util.List.of());
    }

    /**
     * A flat overworld: stone up to y 63 with air above, water below y 62, one rainy biome without
     * natural mobs, and continentalness 0.3 (inland) everywhere.
     */
    public static ServerChunkCache flat(ServerLevel level) {
        DensityFunction zero = DensityFunctions.constant(0.0D);
        NoiseRouter router = new NoiseRouter(zero, zero, zero, zero, zero, zero, DensityFunctions.constant(0.3D),
                zero, zero, zero, zero, DensityFunctions.yClampedGradient(63, 64, 1.0D, -1.0D), zero, zero, zero);
        NoiseGeneratorSettings settings = new NoiseGeneratorSettings(
                new NoiseSettings(level.getMinBuildHeight(), level.getHeight(), 1, 2),
                Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), router, List.of(), 62);
        Holder<Biome> biome = Holder.direct(new Biome(Biome.Precipitation.RAIN, new MobSpawnSettings(Map.of())));
        ChunkGenerator generator = new NoiseBasedChunkGenerator(new FixedBiomeSource(biome), Holder.direct(settings));
        return new ServerChunkCache(level, generator, RandomState.create(settings));
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        return generatorState;
    }

    /** Every chunk of a map-backed level is present, so this never returns null. */
    @Nullable
    public LevelChunk getChunkNow(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), key -> new LevelChunk(level, new ChunkPos(x, z)));
    }

    @Nullable
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        return getChunkNow(x, z);
    }

    /** The chunk at the given status, completed at once since every chunk of a map-backed level is present. */
    public java.util.concurrent.CompletableFuture<ChunkResult<ChunkAccess>> getChunkFuture(int x, int z, ChunkStatus status, boolean load) {
        ChunkAccess chunk = getChunk(x, z, status, load);
        return java.util.concurrent.CompletableFuture.completedFuture(
                chunk == null ? ChunkResult.error("Chunk not there") : ChunkResult.of(chunk));
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.merge(pos.toLong(), 1, Integer::sum);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.computeIfPresent(pos.toLong(), (key, count) -> count > 1 ? count - 1 : null);
    }

    /** Sends the packet to every player in the level. */
    public void broadcast(Entity entity, Packet<?> packet) {
        for (ServerPlayer player : level.players()) {
            player.connection.send(packet);
        }
    }

    public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() {
        return level.getLightEngine();
    }

    public void save(boolean flush) {
        chunks.values().forEach(chunk -> chunk.setUnsaved(false));
    }
}
