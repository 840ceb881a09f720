// Stand-in for Minecraft's ChunkGenerator: terrain heights, columns and biomes of a dimension.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /** First free Y above the highest block the heightmap counts. */
    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random);

    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random);

    /** Checks the generator's settings; a plain generator has nothing to check. */
    public void validate() {
    }

    /** Recomputes which features run in each step; this generator places none by step. */
    public void refreshFeaturesPerStep() {
    }

    /** The features the data packs' biome modifiers add, read on first use. */
    private java.util.List<AddedFeatures> addedFeatures;

    /** One "neoforge:add_features" biome modifier: its step, its "biomes" ("#tag", id or list) and its features. */
    private record AddedFeatures(net.minecraft.world.level.levelgen.GenerationStep.Decoration step, com.google.gson.JsonElement biomes,
            java.util.List<net.minecraft.world.level.levelgen.feature.ConfiguredFeature<?, ?>> features) {
    }

    /**
     * Places the biome features of the chunk through the region around it: the features the data packs' biome
     * modifiers add ("neoforge:add_features") where the biome at the chunk's centre is among the modifier's biomes,
     * step by step, each once from the chunk's lowest corner. No vanilla feature is stood in, and a placed feature
     * with placement modifiers is left out (none is read here).
     */
    public void applyBiomeDecoration(net.minecraft.world.level.WorldGenLevel level, ChunkAccess chunk,
            net.minecraft.world.level.StructureManager structureManager) {
        net.minecraft.server.level.ServerLevel serverLevel = level.getLevel();
        if (addedFeatures == null) addedFeatures = readAddedFeatures(serverLevel.getServer().getResourceManager());
        net.minecraft.world.level.ChunkPos pos = chunk.getPos();
        net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome = serverLevel.getBiome(
                new net.minecraft.core.BlockPos(pos.getMiddleBlockX(), serverLevel.getSeaLevel(), pos.getMiddleBlockZ()));
        net.minecraft.core.BlockPos origin = new net.minecraft.core.BlockPos(pos.getMinBlockX(), level.getMinBuildHeight(), pos.getMinBlockZ());
        int index = 0;
        for (AddedFeatures added : addedFeatures) {
            if (!matches(biome, added.biomes())) continue;
            for (var feature : added.features()) {
                var random = net.minecraft.util.RandomSource.create(serverLevel.getSeed() ^ pos.toLong() * 341873128712L + index++);
                feature.place(level, this, random, origin);
            }
        }
    }

    private static boolean matches(net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome, com.google.gson.JsonElement biomes) {
        if (biomes.isJsonArray()) {
            for (com.google.gson.JsonElement id : biomes.getAsJsonArray()) if (matches(biome, id)) return true;
            return false;
        }
        String id = biomes.getAsString();
        return id.startsWith("#") ? biome.is(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BIOME,
                net.minecraft.resources.ResourceLocation.parse(id.substring(1)))) : biome.is(net.minecraft.resources.ResourceLocation.parse(id));
    }

    /** The data packs' "neoforge:add_features" modifiers (data/<ns>/neoforge/biome_modifier), in step order, then by id. */
    private static java.util.List<AddedFeatures> readAddedFeatures(net.minecraft.server.packs.resources.ResourceManager resources) {
        java.util.List<AddedFeatures> result = new java.util.ArrayList<>();
        for (var file : new java.util.TreeMap<>(resources.listResources("neoforge/biome_modifier", id -> id.getPath().endsWith(".json"))).entrySet()) {
            com.google.gson.JsonObject modifier = readJson(file.getValue());
            if (!"neoforge:add_features".equals(modifier.get("type").getAsString())) continue;
            java.util.List<net.minecraft.world.level.levelgen.feature.ConfiguredFeature<?, ?>> features = new java.util.ArrayList<>();
            com.google.gson.JsonElement listed = modifier.get("features");
            for (com.google.gson.JsonElement id : listed.isJsonArray() ? listed.getAsJsonArray() : java.util.List.of(listed)) {
                net.minecraft.resources.ResourceLocation placedId = net.minecraft.resources.ResourceLocation.parse(id.getAsString());
                com.google.gson.JsonObject placed = readJson(resources.getResource(placedId.withPrefix("worldgen/placed_feature/")
                        .withSuffix(".json")).orElseThrow(() -> new IllegalStateException("Missing placed feature " + placedId)));
                if (placed.has("placement") && !placed.getAsJsonArray("placement").isEmpty()) continue;
                com.google.gson.JsonElement configured = placed.get("feature");
                if (configured.isJsonPrimitive()) {
                    net.minecraft.resources.ResourceLocation configuredId = net.minecraft.resources.ResourceLocation.parse(configured.getAsString());
                    configured = readJson(resources.getResource(configuredId.withPrefix("worldgen/configured_feature/").withSuffix(".json"))
                            .orElseThrow(() -> new IllegalStateException("Missing configured feature " + configuredId)));
                }
                net.minecraft.world.level.levelgen.feature.Feature<?> feature = net.minecraft.core.registries.BuiltInRegistries.FEATURE.get(
                        net.minecraft.resources.ResourceLocation.parse(configured.getAsJsonObject().get("type").getAsString()));
                if (feature == null) continue; // a feature of a mod not here
                features.add(feature.configuredCodec().codec().parse(com.mojang.serialization.JsonOps.INSTANCE, configured)
                        .getOrThrow(message -> new IllegalStateException("Bad configured feature in " + placedId + ": " + message)));
            }
            result.add(new AddedFeatures(net.minecraft.world.level.levelgen.GenerationStep.Decoration.valueOf(
                    modifier.get("step").getAsString().toUpperCase(java.util.Locale.ROOT)), modifier.get("biomes"), features));
        }
        result.sort(java.util.Comparator.comparing(AddedFeatures::step));
        return result;
    }

    private static com.google.gson.JsonObject readJson(net.minecraft.server.packs.resources.Resource resource) {
        try (java.io.Reader reader = resource.openAsReader()) {
            return com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** For each structure set (in id order) whose placement picks this chunk, the first valid start of its members. */
    public void createStructures(net.minecraft.core.RegistryAccess registryAccess, ChunkGeneratorStructureState structureState,
            net.minecraft.world.level.StructureManager structureManager, ChunkAccess chunk,
            net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager templateManager) {
        net.minecraft.world.level.ChunkPos pos = chunk.getPos();
        var sets = new java.util.ArrayList<>(registryAccess.registryOrThrow(net.minecraft.core.registries.Registries.STRUCTURE_SET).entrySet());
        sets.sort(java.util.Comparator.comparing(entry -> entry.getKey().location().toString()));
        for (var entry : sets) {
            var set = entry.getValue();
            if (!set.placement().isStructureChunk(structureState, pos.x, pos.z)) continue;
            for (var member : set.structures()) {
                var structure = member.structure().value();
                var start = structure.generate(registryAccess, this, biomeSource, structureState.randomState(), templateManager,
                        structureState.getLevelSeed(), pos, 0, chunk, biome -> true);
                if (start.isValid()) {
                    chunk.setStartForStructure(structure, start);
                    break;
                }
            }
        }
    }

    public abstract int getSeaLevel();

    public abstract int getMinY();

    public int getFirstFreeHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return getBaseHeight(x, z, type, level, random);
    }

    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return getBaseHeight(x, z, type, level, random) - 1;
    }
}
