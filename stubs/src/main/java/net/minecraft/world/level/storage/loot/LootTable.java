// Stand-in for Minecraft's LootTable: a loot table known by its id, rolled from its pools; EMPTY stands for a missing one.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(null);

    @Nullable
    private final ResourceKey<LootTable> id;
    private final JsonArray pools;

    public LootTable(@Nullable ResourceKey<LootTable> id) {
        this(id, new JsonArray());
    }

    /** A table with the pools of its data file. */
    public LootTable(@Nullable ResourceKey<LootTable> id, JsonArray pools) {
        this.id = id;
        this.pools = pools;
    }

    /**
     * Rolls each pool its number of times, each roll picking one entry by weight. Item entries give their item
     * (set_count sets the count); entries of an item that is not registered, and other entry types, give nothing.
     */
    public List<ItemStack> getRandomItems(RandomSource random) {
        List<ItemStack> out = new ArrayList<>();
        for (JsonElement poolElement : pools) {
            JsonObject pool = poolElement.getAsJsonObject();
            JsonArray entries = pool.has("entries") ? pool.getAsJsonArray("entries") : new JsonArray();
            int total = 0;
            for (JsonElement entry : entries) total += weight(entry.getAsJsonObject());
            int rolls = pool.has("rolls") ? number(pool.get("rolls"), random) : 1;
            for (int roll = 0; roll < rolls && total > 0; roll++) {
                int ticket = random.nextInt(total);
                for (JsonElement element : entries) {
                    JsonObject entry = element.getAsJsonObject();
                    ticket -= weight(entry);
                    if (ticket < 0) {
                        ItemStack stack = item(entry, random);
                        if (!stack.isEmpty()) out.add(stack);
                        break;
                    }
                }
            }
        }
        return out;
    }

    private static int weight(JsonObject entry) {
        return entry.has("weight") ? entry.get("weight").getAsInt() : 1;
    }

    private static ItemStack item(JsonObject entry, RandomSource random) {
        if (!entry.has("type") || !entry.get("type").getAsString().equals("minecraft:item")) return ItemStack.EMPTY;
        ResourceLocation itemId = ResourceLocation.parse(entry.get("name").getAsString());
        if (!BuiltInRegistries.ITEM.containsKey(itemId)) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(itemId));
        if (entry.has("functions")) {
            for (JsonElement element : entry.getAsJsonArray("functions")) {
                JsonObject function = element.getAsJsonObject();
                if (function.get("function").getAsString().equals("minecraft:set_count")) {
                    stack.setCount(number(function.get("count"), random));
                }
            }
        }
        return stack;
    }

    /** A constant, or a uniform range {min, max}. */
    private static int number(JsonElement value, RandomSource random) {
        if (value.isJsonPrimitive()) return value.getAsInt();
        JsonObject range = value.getAsJsonObject();
        if (range.has("value")) return range.get("value").getAsInt();
        int min = (int) Math.floor(range.get("min").getAsFloat());
        int max = (int) Math.floor(range.get("max").getAsFloat());
        return max <= min ? min : min + random.nextInt(max - min + 1);
    }

    @Override
    public String toString() {
        return "LootTable{" + id + "}";
    }
}
