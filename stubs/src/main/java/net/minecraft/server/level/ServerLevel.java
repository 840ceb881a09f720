// Stand-in for Minecraft's ServerLevel: a level run by the server, with its dimension, seed, spawn and saved data.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level implements net.minecraft.world.level.WorldGenLevel {
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final long seed;
    private final DimensionDataStorage dataStorage;
    private BlockPos spawnPos = new BlockPos(0, 64, 0); // until a mod sets it: the world origin at sea level
    private float spawnAngle;
    private long dayTime;
    private boolean raining;
    private boolean thundering;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(false);
        this.server = server;
        this.dimension = dimension;
        this.seed = seed;
        this.dataStorage = new DimensionDataStorage(getStorageFolder().resolve("data"), server.registryAccess());
    }

    /** This level's folder in the world: the world folder for the overworld, DIM-1 and DIM1, else dimensions/<ns>/<path>. */
    public java.nio.file.Path getStorageFolder() {
        java.nio.file.Path root = server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT);
        if (dimension.equals(OVERWORLD)) return root;
        if (dimension.equals(NETHER)) return root.resolve("DIM-1");
        if (dimension.equals(END)) return root.resolve("DIM1");
        return root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    private ServerChunkCache chunkSource;
    private net.minecraft.world.level.StructureManager structureManager;
    private net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager templateManager;

    /** World generation state of this level; a flat overworld generator unless one was set. */
    public synchronized ServerChunkCache getChunkSource() {
        if (chunkSource == null) chunkSource = ServerChunkCache.flat(this);
        return chunkSource;
    }

    public synchronized void setChunkSource(ServerChunkCache chunkSource) {
        this.chunkSource = chunkSource;
        groundColumns.clear();
        columnHeights.clear();
        chunkBiomes.clear();
    }

    /** Generated columns lately read, by column position (the most recent 131072, more than the chunks in a player's view hold). */
    private final java.util.Map<Long, net.minecraft.world.level.NoiseColumn> groundColumns = java.util.Collections.synchronizedMap(
            new java.util.LinkedHashMap<>(256, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(java.util.Map.Entry<Long, net.minecraft.world.level.NoiseColumn> eldest) {
                    return size() > 131072;
                }
            });

    /** The ground the generator makes here (its base column, read with the rest of its noise cell's), where no block was set. */
    @Override
    protected net.minecraft.world.level.block.state.BlockState generatedState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return super.generatedState(pos);
        net.minecraft.world.level.NoiseColumn column = groundColumns.get(BlockPos.asLong(pos.getX(), 0, pos.getZ()));
        if (column != null) return column.getBlock(pos.getY());
        ServerChunkCache source = getChunkSource();
        if (!(source.getGenerator() instanceof net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator noise)) {
            column = source.getGenerator().getBaseColumn(pos.getX(), pos.getZ(), this, source.randomState());
            groundColumns.put(BlockPos.asLong(pos.getX(), 0, pos.getZ()), column);
            return column.getBlock(pos.getY());
        }
        net.minecraft.world.level.NoiseColumn[] cell = noise.getBaseCellColumns(pos.getX(), pos.getZ(), this, source.randomState());
        int width = noise.generatorSettings().value().noiseSettings().getCellWidth();
        int lowX = Math.floorDiv(pos.getX(), width) * width, lowZ = Math.floorDiv(pos.getZ(), width) * width;
        for (int i = 0; i < cell.length; i++) groundColumns.put(BlockPos.asLong(lowX + i / width, 0, lowZ + i % width), cell[i]);
        return cell[(pos.getX() - lowX) * width + pos.getZ() - lowZ].getBlock(pos.getY());
    }

    public synchronized net.minecraft.world.level.StructureManager structureManager() {
        if (structureManager == null) structureManager = new net.minecraft.world.level.StructureManager(this);
        return structureManager;
    }

    public synchronized net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureManager() {
        if (templateManager == null) {
            templateManager = new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager(
                    getServer().getResourceManager(), net.minecraft.core.registries.BuiltInRegistries.BLOCK.asLookup());
        }
        return templateManager;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    /** The chunk, generated in full on first use. */
    public net.minecraft.world.level.chunk.LevelChunk getChunk(int x, int z) {
        return getChunkSource().getChunk(x, z, net.minecraft.world.level.chunk.status.ChunkStatus.FULL, true);
    }

    /** The chunk at the given status (null when absent and not to be loaded). */
    public net.minecraft.world.level.chunk.ChunkAccess getChunk(int x, int z,
            net.minecraft.world.level.chunk.status.ChunkStatus status, boolean load) {
        return getChunkSource().getChunk(x, z, status, load);
    }

    private final it.unimi.dsi.fastutil.longs.LongSet forcedChunks = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();

    /** Packed positions of the chunks kept loaded by setChunkForced. */
    public it.unimi.dsi.fastutil.longs.LongSet getForcedChunks() {
        return it.unimi.dsi.fastutil.longs.LongSets.unmodifiable(forcedChunks);
    }

    /** True when the forced state changed; a chunk forced is generated in full. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean add) {
        long key = net.minecraft.world.level.ChunkPos.asLong(chunkX, chunkZ);
        if (add) getChunk(chunkX, chunkZ);
        return add ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    /**
     * A chunk is loaded once asked for in full (each chunk within the view distance of a player here is, as the player
     * comes into its chunk) or while forced.
     */
    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return getChunkSource().isLoaded(chunkX, chunkZ) || forcedChunks.contains(net.minecraft.world.level.ChunkPos.asLong(chunkX, chunkZ));
    }

    @Override
    public boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    public net.minecraft.world.level.chunk.LevelChunk getChunk(BlockPos pos) {
        return getChunkAt(pos);
    }

    public net.minecraft.world.level.chunk.LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** Biomes lately read in loaded chunks, by chunk (4 × 4 columns of quarts over the build height, the most recent 4096 chunks). */
    private final java.util.Map<Long, net.minecraft.core.Holder<?>[]> chunkBiomes = java.util.Collections.synchronizedMap(
            new java.util.LinkedHashMap<>(256, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(java.util.Map.Entry<Long, net.minecraft.core.Holder<?>[]> eldest) {
                    return size() > 4096;
                }
            });

    /**
     * The biome the generator's biome source puts at the position's quart; within the build height of a loaded chunk it is
     * kept once worked out, as a generated chunk holds its biomes.
     */
    @Override
    @SuppressWarnings("unchecked")
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos) {
        ServerChunkCache source = getChunkSource();
        int quartX = pos.getX() >> 2, quartY = pos.getY() >> 2, quartZ = pos.getZ() >> 2, lowest = getMinBuildHeight() >> 2, quarts = getHeight() >> 2;
        if (quartY < lowest || quartY >= lowest + quarts || !source.isLoaded(pos.getX() >> 4, pos.getZ() >> 4)) {
            return source.getGenerator().getBiomeSource().getNoiseBiome(quartX, quartY, quartZ, source.randomState().sampler());
        }
        net.minecraft.core.Holder<?>[] biomes = chunkBiomes.computeIfAbsent(net.minecraft.world.level.ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4),
                key -> new net.minecraft.core.Holder<?>[16 * quarts]);
        int index = ((quartY - lowest) * 4 + (quartZ & 3)) * 4 + (quartX & 3);
        net.minecraft.core.Holder<?> biome = biomes[index];
        if (biome == null) {
            biome = source.getGenerator().getBiomeSource().getNoiseBiome(quartX, quartY, quartZ, source.randomState().sampler());
            biomes[index] = biome;
        }
        return (net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>) biome;
    }

    @Override
    public net.minecraft.world.scores.Scoreboard getScoreboard() {
        return getServer().getScoreboard();
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public net.minecraft.world.Difficulty getDifficulty() {
        return server.getWorldData().getDifficulty();
    }

    public long getSeed() {
        return seed;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public BlockPos getSharedSpawnPos() {
        return spawnPos;
    }

    public float getSharedSpawnAngle() {
        return spawnAngle;
    }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        this.spawnPos = pos.immutable();
        this.spawnAngle = angle;
    }

    /** Every entity of this level that the test narrows and the filter accepts. */
    public <T extends net.minecraft.world.entity.Entity> List<? extends T> getEntities(
            net.minecraft.world.level.entity.EntityTypeTest<net.minecraft.world.entity.Entity, T> test,
            java.util.function.Predicate<? super T> filter) {
        List<T> found = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity entity : getAllEntities()) {
            T narrowed = test.tryCast(entity);
            if (narrowed != null && filter.test(narrowed)) found.add(narrowed);
        }
        return found;
    }

    /** Sends particles to the players of this level; returns how many players it went to (none are drawn here). */
    public <T extends net.minecraft.core.particles.ParticleOptions> int sendParticles(T particle, double x, double y, double z,
            int count, double xDist, double yDist, double zDist, double speed) {
        return players().size();
    }

    /** The players in this level, a live list as the host keeps it (joining and leaving entities update it). */
    private final List<ServerPlayer> players = new ArrayList<>();

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    @Override
    public boolean addEntity(net.minecraft.world.entity.Entity entity, boolean loadedFromDisk) {
        if (!super.addEntity(entity, loadedFromDisk)) return false;
        if (entity instanceof ServerPlayer player && !players.contains(player)) players.add(player);
        return true;
    }

    @Override
    public void forgetEntity(net.minecraft.world.entity.Entity entity) {
        players.remove(entity);
        super.forgetEntity(entity);
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long time) {
        this.dayTime = time;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    /** A player arriving in this level (respawn or dimension change). */
    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    public boolean tryAddFreshEntityWithPassengers(net.minecraft.world.entity.Entity entity) {
        if (getEntity(entity.getUUID()) != null) return false;
        return addFreshEntity(entity);
    }

    /** The whole level ticks here (no chunk loading). */
    public boolean isPositionEntityTicking(BlockPos pos) {
        return true;
    }

    /**
     * Ticks one entity: EntityTickEvent.Pre (which may cancel the tick), the entity's tick, EntityTickEvent.Post; then
     * each of its passengers ticks and the entity puts it where it rides.
     */
    public void tickNonPassenger(net.minecraft.world.entity.Entity entity) {
        if (entity.isRemoved()) return;
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(entity)).isCanceled()) return;
        entity.tickCount++;
        entity.tick();
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(entity));
        for (net.minecraft.world.entity.Entity passenger : entity.getPassengers()) {
            if (passenger.isRemoved() || passenger.getVehicle() != entity) continue;
            passenger.tick();
            entity.positionRider(passenger);
        }
    }

    /**
     * One level tick: LevelTickEvent.Pre, the sky's darkening, natural spawning, game time, block entities and entities,
     * the players' entity tracking, LevelTickEvent.Post.
     */
    public void tick(BooleanSupplier hasTimeLeft) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTimeLeft, this));
        updateSkyBrightness();
        getChunkSource().tickChunks();
        tickLevel();
        getChunkSource().chunkMap.tick();
        dayTime++;
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTimeLeft, this));
    }
}
