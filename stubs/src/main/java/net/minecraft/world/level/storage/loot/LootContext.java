// Stand-in for Minecraft's LootContext: the level, random, luck, values and table id a loot roll runs with.
package net.minecraft.world.level.storage.loot;

import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootContext {
    private final ServerLevel level;
    private final RandomSource random;
    private final float luck;
    private final Map<LootContextParam<?>, Object> params;
    private final ResourceLocation queriedLootTableId;

    public LootContext(ServerLevel level, RandomSource random, float luck, Map<LootContextParam<?>, Object> params,
            ResourceLocation queriedLootTableId) {
        this.level = level;
        this.random = random;
        this.luck = luck;
        // Map.copyOf throws NullPointerException on any null key or value, so leave an absent
        // param out of the map rather than mapping it to null.
        this.params = Map.copyOf(params);
        this.queriedLootTableId = queriedLootTableId;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public RandomSource getRandom() {
        return random;
    }

    public float getLuck() {
        return luck;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getParamOrNull(LootContextParam<T> param) {
        return (T) params.get(param);
    }

    public boolean hasParam(LootContextParam<?> param) {
        return params.containsKey(param);
    }

    public ResourceLocation getQueriedLootTableId() {
        return queriedLootTableId;
    }
}
