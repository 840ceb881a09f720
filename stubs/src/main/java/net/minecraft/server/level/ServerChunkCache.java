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

/**
 * Holds a level's chunks in memory and makes each one on first access. A chunk is generated step
 * by step only as far as a request asks, and each step runs at most once per chunk: structure
 * starts first, then surface and carvers, then structure pieces and features. The chunks are saved
 * together with the level's placed blocks and entities to two NBT files and read back from them.
 * Unlike Minecraft, no chunk is ever dropped from the map, requests are finished at once on the
 * server thread, and tickets load nothing.
 */
public class ServerChunkCache extends net.minecraft.world.level.chunk.ChunkSource {
    final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState generatorState;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final Map<Long, Integer> tickets = new ConcurrentHashMap<>();
    public final ChunkMap chunkMap;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, RandomState randomState) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
        this.generator = generator;
        this.randomState = randomState;
        this.generatorState = new ChunkGeneratorStructureState(randomState, generator.getBiomeSource(), level.getSeed(), java.util.List.of());
    }

    /**
     * The overworld: a noise generator with the overworld noise settings of the data packs
     * (minecraft:overworld in worldgen/noise_settings) and the overworld multi-noise biome preset.
     * Without such data the settings are flat: stone up to y 63 with air above, water below y 62,
     * and continentalness 0.3 (inland) everywhere. A biome the data packs define spawns the mobs their data lists.
     */
    public static ServerChunkCache flat(ServerLevel level) {
        net.minecraft.core.Registry<NoiseGeneratorSettings> noiseSettings =
                level.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.NOISE_SETTINGS);
        Holder<NoiseGeneratorSettings> settings = noiseSettings.getHolder(NoiseGeneratorSettings.OVERWORLD)
                .<Holder<NoiseGeneratorSettings>>map(holder -> holder).orElseGet(() -> {
            DensityFunction zero = DensityFunctions.constant(0.0D);
            NoiseRouter router = new NoiseRouter(zero, zero, zero, zero, zero, zero, DensityFunctions.constant(0.3D),
                    zero, zero, zero, zero, DensityFunctions.yClampedGradient(63, 64, 1.0D, -1.0D), zero, zero, zero);
            return Holder.direct(new NoiseGeneratorSettings(
                    new NoiseSettings(level.getMinBuildHeight(), level.getHeight(), 1, 2),
                    Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), router, List.of(), 62));
        });
        ChunkGenerator generator = new NoiseBasedChunkGenerator(overworldBiomes(level), settings);
        return new ServerChunkCache(level, generator, RandomState.create(settings.value()));
    }

    /**
     * A data-pack dimension's "minecraft:flat" generator ({"settings": {"biome", "layers": [{"block", "height"}]}}),
     * with the overworld's random state.
     */
    public static ServerChunkCache flat(ServerLevel level, com.google.gson.JsonObject settings) {
        net.minecraft.core.Registry<Biome> biomes = level.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.BIOME);
        net.minecraft.resources.ResourceLocation biome = net.minecraft.resources.ResourceLocation.parse(settings.get("biome").getAsString());
        if (!biomes.containsKey(biome)) net.minecraft.core.Registry.register(biomes, biome, new Biome(Biome.Precipitation.NONE, new MobSpawnSettings(Map.of())));
        List<net.minecraft.world.level.block.state.BlockState> layers = new java.util.ArrayList<>();
        for (com.google.gson.JsonElement layer : settings.getAsJsonArray("layers")) {
            net.minecraft.world.level.block.state.BlockState state = net.minecraft.core.registries.BuiltInRegistries.BLOCK.get(
                    net.minecraft.resources.ResourceLocation.parse(layer.getAsJsonObject().get("block").getAsString())).defaultBlockState();
            for (int i = 0; i < layer.getAsJsonObject().get("height").getAsInt(); i++) layers.add(state);
        }
        return new ServerChunkCache(level, new net.minecraft.world.level.levelgen.flat.FlatLevelSource(
                biomes.getHolderOrThrow(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.BIOME, biome)),
                layers, level.getMinBuildHeight()), flat(level).randomState());
    }

    /** The overworld preset: each named biome (registered on first use) at one climate point. */
    private static net.minecraft.world.level.biome.MultiNoiseBiomeSource overworldBiomes(ServerLevel level) {
        net.minecraft.core.Registry<Biome> biomes = level.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.BIOME);
        // temperature, humidity, continentalness, erosion, depth, weirdness
        Object[][] points = {
                {net.minecraft.world.level.biome.Biomes.PLAINS, 0.0F, -0.3F, 0.3F, 0.0F, 0.0F, 0.0F},
                {net.minecraft.world.level.biome.Biomes.FOREST, 0.0F, 0.3F, 0.3F, 0.0F, 0.0F, 0.0F},
                {net.minecraft.world.level.biome.Biomes.BIRCH_FOREST, 0.1F, 0.1F, 0.3F, 0.0F, 0.0F, 0.0F},
                {net.minecraft.world.level.biome.Biomes.TAIGA, -0.45F, 0.1F, 0.3F, 0.0F, 0.0F, 0.0F},
                {net.minecraft.world.level.biome.Biomes.SNOWY_PLAINS, -0.8F, -0.3F, 0.3F, 0.0F, 0.0F, 0.0F},
                {net.minecraft.world.level.biome.Biomes.SNOWY_TAIGA, -0.8F, 0.3F, 0.3F, 0.0F, 0.0F, 0.0F},
                {net.minecraft.world.level.biome.Biomes.SAVANNA, 0.5F, -0.3F, 0.3F, 0.0F, 0.0F, 0.0F},
                {net.minecraft.world.level.biome.Biomes.DESERT, 0.8F, -0.6F, 0.3F, 0.0F, 0.0F, 0.0F},
                {net.minecraft.world.level.biome.Biomes.RIVER, 0.0F, 0.0F, 0.0F, 0.5F, 0.0F, 0.0F},
                {net.minecraft.world.level.biome.Biomes.FROZEN_RIVER, -0.8F, 0.0F, 0.0F, 0.5F, 0.0F, 0.0F},
                {net.minecraft.world.level.biome.Biomes.BEACH, 0.0F, 0.0F, -0.1F, 0.0F, 0.0F, 0.0F},
                {net.minecraft.world.level.biome.Biomes.SNOWY_BEACH, -0.8F, 0.0F, -0.1F, 0.0F, 0.0F, 0.0F},
                {net.minecraft.world.level.biome.Biomes.OCEAN, 0.0F, 0.0F, -0.3F, 0.0F, 0.0F, 0.0F},
                {net.minecraft.world.level.biome.Biomes.DEEP_OCEAN, 0.0F, 0.0F, -0.6F, 0.0F, 0.0F, 0.0F},
                {net.minecraft.world.level.biome.Biomes.LUSH_CAVES, 0.0F, 0.7F, 0.3F, 0.0F, 0.5F, 0.0F},
                {net.minecraft.world.level.biome.Biomes.DRIPSTONE_CAVES, 0.0F, 0.0F, 0.8F, 0.0F, 0.5F, 0.0F},
                {net.minecraft.world.level.biome.Biomes.DEEP_DARK, 0.0F, 0.0F, 0.3F, 0.0F, 1.1F, 0.0F}};
        List<com.mojang.datafixers.util.Pair<net.minecraft.world.level.biome.Climate.ParameterPoint, Holder<Biome>>> entries = new java.util.ArrayList<>();
        for (Object[] point : points) {
            @SuppressWarnings("unchecked")
            net.minecraft.resources.ResourceKey<Biome> key = (net.minecraft.resources.ResourceKey<Biome>) point[0];
            if (!biomes.containsKey(key.location())) {
                String path = key.location().getPath();
                Biome.Precipitation precipitation = path.startsWith("snowy") || path.startsWith("frozen") ? Biome.Precipitation.SNOW
                        : path.equals("desert") || path.equals("savanna") ? Biome.Precipitation.NONE : Biome.Precipitation.RAIN;
                net.minecraft.core.Registry.register(biomes, key.location(), new Biome(precipitation, new MobSpawnSettings(Map.of())));
            }
            entries.add(com.mojang.datafixers.util.Pair.of(new net.minecraft.world.level.biome.Climate.ParameterPoint(
                    (float) point[1], (float) point[2], (float) point[3], (float) point[4], (float) point[5], (float) point[6], 0L),
                    biomes.getHolderOrThrow(key)));
        }
        return new net.minecraft.world.level.biome.MultiNoiseBiomeSource(entries,
                java.util.Optional.of(net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists.OVERWORLD));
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
        // Minecraft returns null here for a chunk that is not loaded in full; this stub makes an
        // empty chunk for any position it does not hold yet and keeps it.
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), key -> new LevelChunk(level, new ChunkPos(x, z)));
    }

    /**
     * The chunk (null when asked in full without load and not loaded); asking for it past EMPTY works out its structure
     * starts, and asking for FEATURES or FULL also places the pieces of nearby starts that reach into it, then its biome decoration (once per chunk).
     */
    @Nullable
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        // With load false, Minecraft gives null for any status the chunk has not reached. Here
        // only a FULL request for a chunk the level lacks gets null, and any other status
        // generates the chunk.
        if (!load && status == ChunkStatus.FULL && !level.hasChunk(x, z)) return null; // not loaded, none made
        LevelChunk chunk = getChunkNow(x, z);
        if (status != ChunkStatus.EMPTY) createStarts(chunk);
        if (status == ChunkStatus.SURFACE || status == ChunkStatus.CARVERS || status == ChunkStatus.FEATURES
                || status == ChunkStatus.FULL) generateTerrain(chunk);
        if (status == ChunkStatus.FEATURES || status == ChunkStatus.FULL) placeStructures(chunk);
        // The first time a chunk is asked for in full in this server's run, it counts as loaded.
        if (status == ChunkStatus.FULL && loaded.add(chunk.getPos().toLong())) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ChunkEvent.Load(level, chunk));
        }
        return chunk;
    }

    private final java.util.Set<Long> loaded = ConcurrentHashMap.newKeySet();

    /** Whether the chunk has been asked for in full in this server's run. */
    public boolean isLoaded(int x, int z) { return loaded.contains(ChunkPos.asLong(x, z)); }

    private static final int STRUCTURE_REACH = 8;
    private final java.util.Set<Long> startsCreated = ConcurrentHashMap.newKeySet();
    private final java.util.Set<Long> structuresPlaced = ConcurrentHashMap.newKeySet();

    /** The chunk's structure starts, worked out once by the generator. */
    private void createStarts(ChunkAccess chunk) {
        if (!startsCreated.add(chunk.getPos().toLong())) return;
        generator.createStructures(level.registryAccess(), generatorState, level.structureManager(), chunk, level.getStructureManager());
    }

    private final java.util.Set<Long> terrainGenerated = ConcurrentHashMap.newKeySet();

    /** The surface and carver steps, once per chunk. */
    private void generateTerrain(ChunkAccess chunk) {
        if (!terrainGenerated.add(chunk.getPos().toLong())) return;
        var context = new net.minecraft.world.level.chunk.status.WorldGenContext(level, generator);
        net.minecraft.world.level.chunk.status.ChunkStatusTasks.generateSurface(context,
                new net.minecraft.world.level.chunk.status.ChunkStep(ChunkStatus.SURFACE), neighbors(chunk), chunk);
        net.minecraft.world.level.chunk.status.ChunkStatusTasks.generateCarvers(context,
                new net.minecraft.world.level.chunk.status.ChunkStep(ChunkStatus.CARVERS), neighbors(chunk), chunk);
    }

    /** The chunks around a generating one, as a generation step sees them. */
    private static net.minecraft.util.StaticCache2D<GenerationChunkHolder> neighbors(ChunkAccess chunk) {
        return net.minecraft.util.StaticCache2D.create(chunk.getPos().x, chunk.getPos().z, 1,
                (x, z) -> new GenerationChunkHolder(new ChunkPos(x, z)));
    }

    private void placeStructures(ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        if (!structuresPlaced.add(pos.toLong())) return;
        net.minecraft.world.level.levelgen.structure.BoundingBox chunkBox = new net.minecraft.world.level.levelgen.structure.BoundingBox(
                pos.getMinBlockX(), level.getMinBuildHeight(), pos.getMinBlockZ(),
                pos.getMaxBlockX(), level.getMinBuildHeight() + level.getHeight() - 1, pos.getMaxBlockZ());
        for (int dx = -STRUCTURE_REACH; dx <= STRUCTURE_REACH; dx++) {
            for (int dz = -STRUCTURE_REACH; dz <= STRUCTURE_REACH; dz++) {
                LevelChunk source = getChunkNow(pos.x + dx, pos.z + dz);
                createStarts(source);
                for (var start : List.copyOf(source.getAllStarts().values())) {
                    if (!start.isValid() || !start.getBoundingBox().intersects(chunkBox)) continue;
                    // The chunk keeps a reference to each start that reaches into it.
                    if (source != chunk) chunk.addReferenceForStructure(start.getStructure(), source.getPos().toLong());
                    net.minecraft.world.level.levelgen.WorldgenRandom random = new net.minecraft.world.level.levelgen.WorldgenRandom(
                            net.minecraft.util.RandomSource.create(level.getSeed() ^ pos.toLong() * 341873128712L));
                    start.placeInChunk(level, level.structureManager(), generator, random, chunkBox, pos);
                }
            }
        }
        net.minecraft.world.level.chunk.status.ChunkStatusTasks.generateFeatures(new net.minecraft.world.level.chunk.status.WorldGenContext(
                level, generator), new net.minecraft.world.level.chunk.status.ChunkStep(ChunkStatus.FEATURES), neighbors(chunk), chunk);
    }

    /**
     * The chunk at the given status, completed at once on the server thread since every chunk of a map-backed level is
     * present; asked from another thread, the server thread does the work when it next runs its queued tasks.
     */
    public java.util.concurrent.CompletableFuture<ChunkResult<ChunkAccess>> getChunkFuture(int x, int z, ChunkStatus status, boolean load) {
        if (!level.getServer().isSameThread()) {
            java.util.concurrent.CompletableFuture<ChunkResult<ChunkAccess>> later = new java.util.concurrent.CompletableFuture<>();
            level.getServer().execute(() -> getChunkFuture(x, z, status, load).whenComplete((result, failure) -> {
                if (failure != null) later.completeExceptionally(failure); else later.complete(result);
            }));
            return later;
        }
        ChunkAccess chunk = getChunk(x, z, status, load);
        return java.util.concurrent.CompletableFuture.completedFuture(
                chunk == null ? ChunkResult.error("Chunk not there") : ChunkResult.of(chunk));
    }

    /** How many chunks around a player spawn mobs. */
    private static final int SPAWN_RADIUS = 8;

    /**
     * Natural spawning, once a level tick while the doMobSpawning rule holds: the loaded chunks (asked for in full, or
     * forced) within 8 chunks of a player spawn (monsters each tick, animals every 400 ticks) against the state counted
     * over the level's entities.
     */
    void tickChunks() {
        if (!level.getServer().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_DOMOBSPAWNING)) return;
        java.util.Set<Long> spawnable = new java.util.LinkedHashSet<>();
        for (ServerPlayer player : level.players()) {
            ChunkPos at = player.chunkPosition();
            for (int dx = -SPAWN_RADIUS; dx <= SPAWN_RADIUS; dx++) {
                for (int dz = -SPAWN_RADIUS; dz <= SPAWN_RADIUS; dz++) {
                    long key = ChunkPos.asLong(at.x + dx, at.z + dz);
                    if (loaded.contains(key) || level.getForcedChunks().contains(key)) spawnable.add(key);
                }
            }
        }
        if (spawnable.isEmpty()) return;
        net.minecraft.world.level.NaturalSpawner.SpawnState state = net.minecraft.world.level.NaturalSpawner.createState(
                spawnable.size(), level.getAllEntities(), (key, consumer) -> {
                    if (level.hasChunk(ChunkPos.getX(key), ChunkPos.getZ(key))) consumer.accept(getChunkNow(ChunkPos.getX(key), ChunkPos.getZ(key)));
                }, new net.minecraft.world.level.LocalMobCapCalculator(chunkMap));
        boolean animals = level.getGameTime() % 400L == 0L;
        for (long key : spawnable) {
            // Minecraft takes the two middle flags from the server's spawn settings; this stub
            // always passes true for both.
            net.minecraft.world.level.NaturalSpawner.spawnForChunk(level, getChunkNow(ChunkPos.getX(key), ChunkPos.getZ(key)),
                    state, true, true, animals);
        }
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        // In Minecraft a ticket makes the distance manager load chunks around pos; here only a
        // count per position is kept, and type, distance and value are ignored.
        tickets.merge(pos.toLong(), 1, Integer::sum);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.computeIfPresent(pos.toLong(), (key, count) -> count > 1 ? count - 1 : null);
    }

    /** Sends the packet to the players tracking the entity. */
    public void broadcast(Entity entity, Packet<?> packet) {
        chunkMap.broadcast(entity, packet);
    }

    public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() {
        // Minecraft's chunk cache keeps a light engine of its own; this stub hands back the
        // level's.
        return level.getLightEngine();
    }

    /**
     * Writes the level's chunks to its folder: chunks.dat holds the blocks set over the generated ground
     * (a palette of states, positions and palette indices), the block entities, each chunk's saved attachments
     * and how far each chunk was generated; entities.dat holds the entities other than players.
     */
    public void save(boolean flush) {
        // Minecraft saves chunks to region files through the chunk map; this stub writes two NBT
        // files for the whole level and ignores flush.
        net.minecraft.core.HolderLookup.Provider registries = level.registryAccess();
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        Map<net.minecraft.world.level.block.state.BlockState, Integer> palette = new java.util.LinkedHashMap<>();
        Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> blocks = level.placedBlocks();
        long[] positions = new long[blocks.size()];
        int[] states = new int[blocks.size()];
        int i = 0;
        for (var entry : blocks.entrySet()) {
            positions[i] = entry.getKey().asLong();
            states[i++] = palette.computeIfAbsent(entry.getValue(), state -> palette.size());
        }
        net.minecraft.nbt.ListTag paletteTag = new net.minecraft.nbt.ListTag();
        palette.keySet().forEach(state -> paletteTag.add(net.minecraft.nbt.NbtUtils.writeBlockState(state)));
        tag.put("Palette", paletteTag);
        tag.put("Positions", new net.minecraft.nbt.LongArrayTag(positions));
        tag.put("States", new net.minecraft.nbt.IntArrayTag(states));
        net.minecraft.nbt.ListTag blockEntities = new net.minecraft.nbt.ListTag();
        level.blockEntities().values().forEach(blockEntity -> blockEntities.add(blockEntity.saveWithFullMetadata(registries)));
        tag.put("BlockEntities", blockEntities);
        net.minecraft.nbt.ListTag attachments = new net.minecraft.nbt.ListTag();
        for (LevelChunk chunk : chunks.values()) {
            net.minecraft.nbt.CompoundTag saved = chunk.serializeAttachments(registries);
            if (saved == null) continue;
            net.minecraft.nbt.CompoundTag entry = new net.minecraft.nbt.CompoundTag();
            entry.putLong("Pos", chunk.getPos().toLong());
            entry.put("neoforge:attachments", saved);
            attachments.add(entry);
        }
        tag.put("Attachments", attachments);
        tag.put("Surface", new net.minecraft.nbt.LongArrayTag(terrainGenerated.stream().mapToLong(Long::longValue).toArray()));
        tag.put("Features", new net.minecraft.nbt.LongArrayTag(structuresPlaced.stream().mapToLong(Long::longValue).toArray()));
        net.minecraft.nbt.ListTag entities = new net.minecraft.nbt.ListTag();
        for (Entity entity : level.getAllEntities()) {
            net.minecraft.nbt.CompoundTag saved = new net.minecraft.nbt.CompoundTag();
            if (!(entity instanceof net.minecraft.world.entity.player.Player) && !entity.isRemoved() && entity.save(saved)) entities.add(saved);
        }
        net.minecraft.nbt.CompoundTag entityFile = new net.minecraft.nbt.CompoundTag();
        entityFile.put("Entities", entities);
        try {
            java.nio.file.Files.createDirectories(level.getStorageFolder());
            net.minecraft.nbt.NbtIo.writeCompressed(tag, level.getStorageFolder().resolve("chunks.dat"));
            net.minecraft.nbt.NbtIo.writeCompressed(entityFile, level.getStorageFolder().resolve("entities.dat"));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        chunks.values().forEach(chunk -> chunk.setUnsaved(false));
    }

    /** Reads back what save wrote, when the level's folder has it: blocks, block entities, attachments, generation, entities. */
    public void load() {
        java.nio.file.Path file = level.getStorageFolder().resolve("chunks.dat");
        if (!java.nio.file.Files.isRegularFile(file)) return;
        net.minecraft.core.HolderLookup.Provider registries = level.registryAccess();
        net.minecraft.nbt.CompoundTag tag;
        net.minecraft.nbt.CompoundTag entityFile;
        try {
            tag = net.minecraft.nbt.NbtIo.readCompressed(file, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
            entityFile = net.minecraft.nbt.NbtIo.readCompressed(level.getStorageFolder().resolve("entities.dat"),
                    net.minecraft.nbt.NbtAccounter.unlimitedHeap());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException("Cannot read the chunks of " + level.dimension().location(), e);
        }
        net.minecraft.nbt.ListTag paletteTag = tag.getList("Palette", net.minecraft.nbt.Tag.TAG_COMPOUND);
        List<net.minecraft.world.level.block.state.BlockState> palette = new java.util.ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(net.minecraft.nbt.NbtUtils.readBlockState(net.minecraft.core.registries.BuiltInRegistries.BLOCK.asLookup(),
                    paletteTag.getCompound(i)));
        }
        long[] positions = tag.getLongArray("Positions");
        int[] states = tag.getIntArray("States");
        for (int i = 0; i < positions.length; i++) level.placedBlocks().put(net.minecraft.core.BlockPos.of(positions[i]), palette.get(states[i]));
        net.minecraft.nbt.ListTag blockEntities = tag.getList("BlockEntities", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < blockEntities.size(); i++) {
            net.minecraft.nbt.CompoundTag saved = blockEntities.getCompound(i);
            net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(saved.getInt("x"), saved.getInt("y"), saved.getInt("z"));
            net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock block)) continue;
            net.minecraft.world.level.block.entity.BlockEntity blockEntity = block.newBlockEntity(pos, state);
            if (blockEntity == null) continue;
            blockEntity.loadWithComponents(saved, registries);
            level.setBlockEntity(blockEntity);
        }
        net.minecraft.nbt.ListTag attachments = tag.getList("Attachments", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < attachments.size(); i++) {
            ChunkPos pos = new ChunkPos(attachments.getCompound(i).getLong("Pos"));
            getChunkNow(pos.x, pos.z).deserializeAttachments(registries, attachments.getCompound(i).getCompound("neoforge:attachments"));
        }
        for (long pos : tag.getLongArray("Surface")) terrainGenerated.add(pos);
        for (long pos : tag.getLongArray("Features")) structuresPlaced.add(pos);
        net.minecraft.nbt.ListTag entities = entityFile.getList("Entities", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            Entity entity = net.minecraft.world.entity.EntityType.loadEntityRecursive(entities.getCompound(i), level, loaded -> loaded);
            if (entity != null) level.addEntity(entity, true);
        }
    }
}
