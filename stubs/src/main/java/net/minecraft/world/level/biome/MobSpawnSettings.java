// Stand-in for Minecraft's MobSpawnSettings: weighted spawn entries per mob category.
package net.minecraft.world.level.biome;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.util.random.WeightedEntry;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {
    private final Map<MobCategory, WeightedRandomList<SpawnerData>> spawners = new EnumMap<>(MobCategory.class);

    public MobSpawnSettings(Map<MobCategory, List<SpawnerData>> spawners) {
        spawners.forEach((category, list) -> this.spawners.put(category, WeightedRandomList.create(list)));
    }

    public WeightedRandomList<SpawnerData> getMobs(MobCategory category) {
        return spawners.getOrDefault(category, WeightedRandomList.create());
    }

    public static class SpawnerData extends WeightedEntry.IntrusiveBase {
        /** {type, weight, minCount, maxCount}; the type by its entity type id. */
        public static final com.mojang.serialization.Codec<SpawnerData> CODEC =
                com.mojang.serialization.codecs.RecordCodecBuilder.create(instance -> instance.group(
                        net.minecraft.resources.ResourceLocation.CODEC.<EntityType<?>>xmap(
                                net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE::get,
                                net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE::getKey)
                                .fieldOf("type").forGetter(data -> data.type),
                        com.mojang.serialization.Codec.INT.fieldOf("weight").forGetter(data -> data.getWeight().asInt()),
                        com.mojang.serialization.Codec.INT.fieldOf("minCount").forGetter(data -> data.minCount),
                        com.mojang.serialization.Codec.INT.fieldOf("maxCount").forGetter(data -> data.maxCount)
                ).apply(instance, SpawnerData::new));

        public final EntityType<?> type;
        public final int minCount;
        public final int maxCount;

        public SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) {
            super(weight);
            // Stored as given, while the game's constructor swaps a MISC-category type for the pig
            // and its codec rejects a minCount above maxCount; neither happens in this stub.
            this.type = type;
            this.minCount = minCount;
            this.maxCount = maxCount;
        }
    }
}
