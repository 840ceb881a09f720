// Stand-in for Minecraft's RegistryDataLoader: fills the data-driven worldgen registries from data pack JSON.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

public final class RegistryDataLoader {
    private RegistryDataLoader() {
    }

    /**
     * Reads data/<ns>/worldgen/structure/*.json and worldgen/structure_set/*.json, each decoded by
     * the codec of its registered "type", into the access's structure and structure-set registries.
     * Entries whose type is not registered are skipped; malformed entries throw.
     */
    public static void loadWorldgen(ResourceManager resources, RegistryAccess access) {
        loadNoiseSettings(resources, access);
        loadTemplatePools(resources, access);
        loadBiomes(resources, access);
        Registry<Structure> structures = access.registryOrThrow(Registries.STRUCTURE);
        for (Map.Entry<ResourceLocation, JsonObject> entry : read(resources, "worldgen/structure").entrySet()) {
            StructureType<?> type = BuiltInRegistries.STRUCTURE_TYPE.get(
                    ResourceLocation.parse(entry.getValue().get("type").getAsString()));
            // A type that is not registered is skipped silently here. Minecraft's loader reports
            // an unknown dispatch type as a load error instead of dropping the entry.
            if (type == null || structures.containsKey(entry.getKey())) continue;
            Structure structure = type.codec().codec().parse(JsonOps.INSTANCE, entry.getValue())
                    .getOrThrow(message -> new IllegalStateException("Bad structure " + entry.getKey() + ": " + message));
            Registry.register(structures, entry.getKey(), structure);
        }
        Registry<StructureSet> sets = access.registryOrThrow(Registries.STRUCTURE_SET);
        for (Map.Entry<ResourceLocation, JsonObject> entry : read(resources, "worldgen/structure_set").entrySet()) {
            JsonObject placementJson = entry.getValue().getAsJsonObject("placement");
            StructurePlacementType<?> placementType = BuiltInRegistries.STRUCTURE_PLACEMENT.get(
                    ResourceLocation.parse(placementJson.get("type").getAsString()));
            if (placementType == null || sets.containsKey(entry.getKey())) continue;
            StructurePlacement placement = placementType.codec().codec().parse(JsonOps.INSTANCE, placementJson)
                    .getOrThrow(message -> new IllegalStateException("Bad placement in " + entry.getKey() + ": " + message));
            List<StructureSet.StructureSelectionEntry> members = new ArrayList<>();
            for (JsonElement member : entry.getValue().getAsJsonArray("structures")) {
                ResourceLocation structureId = ResourceLocation.parse(member.getAsJsonObject().get("structure").getAsString());
                // A member whose structure is not registered is dropped without error, while
                // Minecraft fails on a reference left unbound.
                structures.getHolder(ResourceKey.create(Registries.STRUCTURE, structureId)).ifPresent(holder ->
                        members.add(new StructureSet.StructureSelectionEntry(holder, member.getAsJsonObject().get("weight").getAsInt())));
            }
            Registry.register(sets, entry.getKey(), new StructureSet(members, placement));
        }
    }

    /**
     * Reads data/<ns>/worldgen/template_pool/*.json: {"elements": [{"weight", "element": {"location"}}]}, each
     * element with a "location" (single template) taken weight times; other element kinds are not modelled.
     */
    private static void loadTemplatePools(ResourceManager resources, RegistryAccess access) {
        Registry<net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool> pools = access.registryOrThrow(Registries.TEMPLATE_POOL);
        for (Map.Entry<ResourceLocation, JsonObject> entry : read(resources, "worldgen/template_pool").entrySet()) {
            if (pools.containsKey(entry.getKey())) continue;
            List<net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement> elements = new ArrayList<>();
            for (JsonElement raw : entry.getValue().getAsJsonArray("elements")) {
                JsonObject weighted = raw.getAsJsonObject();
                JsonObject element = weighted.getAsJsonObject("element");
                if (!element.has("location")) continue;
                // A missing weight counts as 1, and a weight of 0 or less adds nothing.
                // Minecraft's pool codec requires the weight field.
                int weight = weighted.has("weight") ? weighted.get("weight").getAsInt() : 1;
                for (int i = 0; i < weight; i++) {
                    elements.add(new net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement(
                            ResourceLocation.parse(element.get("location").getAsString())));
                }
            }
            Registry.register(pools, entry.getKey(), new net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool(elements));
        }
    }

    /**
     * Reads data/<ns>/worldgen/noise_settings/*.json: {"sea_level", "default_block" and "default_fluid"
     * ({"Name"}), "noise" {"min_y", "height", "size_horizontal", "size_vertical"}, "noise_router" with
     * one density function per router field, by the field's snake_case name (absent ones are 0)}.
     */
    private static void loadNoiseSettings(ResourceManager resources, RegistryAccess access) {
        Registry<net.minecraft.world.level.levelgen.NoiseGeneratorSettings> registry = access.registryOrThrow(Registries.NOISE_SETTINGS);
        for (Map.Entry<ResourceLocation, JsonObject> entry : read(resources, "worldgen/noise_settings").entrySet()) {
            if (registry.containsKey(entry.getKey())) continue;
            JsonObject json = entry.getValue();
            JsonObject noise = json.getAsJsonObject("noise");
            JsonObject router = json.getAsJsonObject("noise_router");
            // An absent router field becomes the constant 0 rather than the decode error
            // Minecraft's codec gives for a missing field.
            java.util.function.Function<String, net.minecraft.world.level.levelgen.DensityFunction> field = name -> !router.has(name)
                    ? net.minecraft.world.level.levelgen.DensityFunctions.constant(0.0D)
                    : net.minecraft.world.level.levelgen.DensityFunction.DIRECT_CODEC.parse(JsonOps.INSTANCE, router.get(name))
                            .getOrThrow(message -> new IllegalStateException("Bad " + name + " in " + entry.getKey() + ": " + message));
            java.util.function.Function<String, net.minecraft.world.level.block.state.BlockState> block = name ->
                    BuiltInRegistries.BLOCK.get(ResourceLocation.parse(json.getAsJsonObject(name).get("Name").getAsString())).defaultBlockState();
            // Only these fields are read, so the surface rule and the other settings in
            // Minecraft's format are ignored, and an empty list is passed.
            Registry.register(registry, entry.getKey(), new net.minecraft.world.level.levelgen.NoiseGeneratorSettings(
                    new net.minecraft.world.level.levelgen.NoiseSettings(noise.get("min_y").getAsInt(), noise.get("height").getAsInt(),
                            noise.get("size_horizontal").getAsInt(), noise.get("size_vertical").getAsInt()),
                    block.apply("default_block"), block.apply("default_fluid"),
                    new net.minecraft.world.level.levelgen.NoiseRouter(field.apply("barrier"), field.apply("fluid_level_floodedness"),
                            field.apply("fluid_level_spread"), field.apply("lava"), field.apply("temperature"),
                            field.apply("vegetation"), field.apply("continents"), field.apply("erosion"), field.apply("depth"),
                            field.apply("ridges"), field.apply("initial_density_without_jaggedness"), field.apply("final_density"),
                            field.apply("vein_toggle"), field.apply("vein_ridged"), field.apply("vein_gap")),
                    List.of(), json.get("sea_level").getAsInt()));
        }
    }

    /**
     * Reads data/<ns>/worldgen/biome/*.json into the biome registry: precipitation from "has_precipitation"
     * and "temperature" (snow below 0.15); its mob spawns are its own "spawners" as the biome modifiers of a registered
     * type leave them, phase by phase (its features are not modelled).
     */
    private static void loadBiomes(ResourceManager resources, RegistryAccess access) {
        Registry<net.minecraft.world.level.biome.Biome> biomes = access.registryOrThrow(Registries.BIOME);
        List<net.neoforged.neoforge.common.world.BiomeModifier> modifiers = new ArrayList<>();
        for (JsonObject json : read(resources, "neoforge/biome_modifier").values()) {
            var codec = net.neoforged.neoforge.registries.NeoForgeRegistries.BIOME_MODIFIER_SERIALIZERS.get(
                    ResourceLocation.parse(json.get("type").getAsString()));
            if (codec != null) modifiers.add(codec.codec().parse(JsonOps.INSTANCE, json)
                    .getOrThrow(message -> new IllegalStateException("Bad biome modifier: " + message)));
        }
        for (Map.Entry<ResourceLocation, JsonObject> entry : read(resources, "worldgen/biome").entrySet()) {
            if (biomes.containsKey(entry.getKey())) continue;
            JsonObject json = entry.getValue();
            // Absent precipitation and temperature default to true and 0.8 here, while Minecraft's
            // biome codec requires both fields.
            boolean wet = !json.has("has_precipitation") || json.get("has_precipitation").getAsBoolean();
            float temperature = json.has("temperature") ? json.get("temperature").getAsFloat() : 0.8F;
            // Precipitation is fixed once per biome here. Minecraft decides between snow and rain
            // per position, from a temperature that drops with height.
            var precipitation = !wet ? net.minecraft.world.level.biome.Biome.Precipitation.NONE
                    : temperature < 0.15F ? net.minecraft.world.level.biome.Biome.Precipitation.SNOW
                    : net.minecraft.world.level.biome.Biome.Precipitation.RAIN;
            Holder<net.minecraft.world.level.biome.Biome> original = new Holder.Reference<>(ResourceKey.create(Registries.BIOME,
                    entry.getKey()), new net.minecraft.world.level.biome.Biome(precipitation, new net.minecraft.world.level.biome.MobSpawnSettings(Map.of())));
            var info = new net.neoforged.neoforge.common.world.ModifiableBiomeInfo.BiomeInfo.Builder();
            JsonObject spawners = json.has("spawners") ? json.getAsJsonObject("spawners") : new JsonObject();
            for (var category : net.minecraft.world.entity.MobCategory.values()) {
                if (!spawners.has(category.getName())) continue;
                for (com.google.gson.JsonElement spawner : spawners.getAsJsonArray(category.getName())) {
                    info.getMobSpawnSettings().addSpawn(category, net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData.CODEC
                            .parse(JsonOps.INSTANCE, spawner).getOrThrow(message -> new IllegalStateException("Bad spawner: " + message)));
                }
            }
            // Modifiers run here as each biome loads, in phase order, and change only spawns.
            // NeoForge applies them to the finished registry when the server starts.
            for (var phase : net.neoforged.neoforge.common.world.BiomeModifier.Phase.values()) {
                for (var modifier : modifiers) modifier.modify(original, phase, info);
            }
            Map<net.minecraft.world.entity.MobCategory, List<net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData>> spawns =
                    new java.util.EnumMap<>(net.minecraft.world.entity.MobCategory.class);
            for (var category : net.minecraft.world.entity.MobCategory.values()) {
                spawns.put(category, info.getMobSpawnSettings().getSpawner(category));
            }
            Registry.register(biomes, entry.getKey(), new net.minecraft.world.level.biome.Biome(precipitation,
                    new net.minecraft.world.level.biome.MobSpawnSettings(spawns)));
        }
    }

    /**
     * Reads data/<ns>/damage_type/*.json ({"message_id", "exhaustion"}) and data/<ns>/enchantment/*.json
     * into their registries. Enchantment effects are not modelled, so an enchantment carries none.
     */
    @SuppressWarnings("unchecked")
    public static void loadSimple(ResourceManager resources, RegistryAccess access) {
        net.minecraft.core.WritableRegistry<net.minecraft.world.damagesource.DamageType> damageTypes =
                (net.minecraft.core.WritableRegistry<net.minecraft.world.damagesource.DamageType>) access.registryOrThrow(Registries.DAMAGE_TYPE);
        for (Map.Entry<ResourceLocation, JsonObject> entry : read(resources, "damage_type").entrySet()) {
            if (damageTypes.containsKey(entry.getKey())) continue;
            JsonObject json = entry.getValue();
            // Exhaustion defaults to 0 when absent, while Minecraft requires it, and scaling,
            // effects and death message type are not read.
            damageTypes.register(ResourceKey.create(Registries.DAMAGE_TYPE, entry.getKey()),
                    new net.minecraft.world.damagesource.DamageType(json.get("message_id").getAsString(),
                            json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F));
        }
        net.minecraft.core.WritableRegistry<net.minecraft.world.item.enchantment.Enchantment> enchantments =
                (net.minecraft.core.WritableRegistry<net.minecraft.world.item.enchantment.Enchantment>) access.registryOrThrow(Registries.ENCHANTMENT);
        for (Map.Entry<ResourceLocation, JsonObject> entry : read(resources, "enchantment").entrySet()) {
            if (enchantments.containsKey(entry.getKey())) continue;
            JsonObject effects = entry.getValue().getAsJsonObject("effects");
            // Only an ammo_use effect with no requirements that sets the value to 0 is recognised;
            // every other effect of a Minecraft enchantment is dropped.
            boolean freeAmmo = effects != null && effects.has("minecraft:ammo_use") && effects.getAsJsonArray("minecraft:ammo_use").asList().stream()
                    .map(com.google.gson.JsonElement::getAsJsonObject).anyMatch(use -> !use.has("requirements")
                            && "minecraft:set".equals(use.getAsJsonObject("effect").get("type").getAsString())
                            && use.getAsJsonObject("effect").get("value").getAsInt() == 0);
            enchantments.register(ResourceKey.create(Registries.ENCHANTMENT, entry.getKey()), new net.minecraft.world.item.enchantment.Enchantment(
                    freeAmmo ? java.util.Set.of(net.minecraft.world.item.enchantment.EnchantmentEffectComponents.AMMO_USE) : java.util.Set.of()));
        }
    }

    /** JSON files under data/<ns>/<folder>/, keyed by ns:path without folder and extension, in id order. */
    private static Map<ResourceLocation, JsonObject> read(ResourceManager resources, String folder) {
        Map<ResourceLocation, JsonObject> result = new TreeMap<>();
        for (Map.Entry<ResourceLocation, Resource> file : resources.listResources(folder,
                id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = file.getKey().getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getKey().getNamespace(),
                    path.substring(folder.length() + 1, path.length() - ".json".length()));
            try (Reader reader = file.getValue().openAsReader()) {
                result.put(id, JsonParser.parseReader(reader).getAsJsonObject());
            } catch (IOException failure) {
                throw new IllegalStateException("Cannot read " + file.getKey(), failure);
            }
        }
        return result;
    }
}
