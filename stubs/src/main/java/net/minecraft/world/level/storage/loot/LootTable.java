// Stand-in for Minecraft's LootTable: a loot table known by its id, rolling its pools; EMPTY stands for a missing one.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Pools roll a count (a number or a uniform range) of weighted entries: an item (its count set by set_count, the
 * other functions not stood in) or nothing. An item that is not registered gives nothing.
 */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(null);
    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();

    @Nullable
    private final ResourceKey<LootTable> id;
    private final List<JsonObject> pools = new ArrayList<>();

    public LootTable(@Nullable ResourceKey<LootTable> id) {
        this.id = id;
    }

    /** The table of a loot-table file: its "pools". */
    public LootTable(ResourceKey<LootTable> id, JsonObject json) {
        this(id);
        GsonHelper.getAsJsonArray(json, "pools", new com.google.gson.JsonArray()).forEach(pool -> pools.add(pool.getAsJsonObject()));
    }

    /** One roll of every pool. */
    public List<ItemStack> getRandomItems(RandomSource random) {
        List<ItemStack> out = new ArrayList<>();
        for (JsonObject pool : pools) {
            List<JsonObject> entries = new ArrayList<>();
            GsonHelper.getAsJsonArray(pool, "entries").forEach(entry -> entries.add(entry.getAsJsonObject()));
            int total = entries.stream().mapToInt(entry -> GsonHelper.getAsInt(entry, "weight", 1)).sum();
            for (int roll = number(pool.get("rolls"), random); roll > 0 && total > 0; roll--) {
                int pick = random.nextInt(total);
                for (JsonObject entry : entries) {
                    pick -= GsonHelper.getAsInt(entry, "weight", 1);
                    if (pick < 0) {
                        ItemStack stack = item(entry, random);
                        if (!stack.isEmpty()) out.add(stack);
                        break;
                    }
                }
            }
        }
        return out;
    }

    /** Puts one roll into the container, each stack in an empty slot picked at random. */
    public void fill(Container container, RandomSource random) {
        List<Integer> empty = new ArrayList<>();
        for (int slot = 0; slot < container.getContainerSize(); slot++) if (container.getItem(slot).isEmpty()) empty.add(slot);
        for (ItemStack stack : getRandomItems(random)) {
            if (empty.isEmpty()) {
                LOGGER.warn("Tried to over-fill a container with {}", id);
                return;
            }
            container.setItem(empty.remove(random.nextInt(empty.size())), stack);
        }
    }

    private static ItemStack item(JsonObject entry, RandomSource random) {
        if (!GsonHelper.getAsString(entry, "type").equals("minecraft:item")) return ItemStack.EMPTY;
        ResourceLocation name = ResourceLocation.parse(GsonHelper.getAsString(entry, "name"));
        if (!BuiltInRegistries.ITEM.containsKey(name)) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(name));
        for (JsonElement function : GsonHelper.getAsJsonArray(entry, "functions", new com.google.gson.JsonArray())) {
            JsonObject json = function.getAsJsonObject();
            if (GsonHelper.getAsString(json, "function").equals("minecraft:set_count")) stack.setCount(number(json.get("count"), random));
        }
        return stack;
    }

    /** A constant, or {"type": "minecraft:uniform", "min", "max"}. */
    private static int number(JsonElement json, RandomSource random) {
        if (json.isJsonPrimitive()) return json.getAsInt();
        JsonObject range = json.getAsJsonObject();
        float min = GsonHelper.getAsFloat(range, "min");
        return Math.round(min + random.nextFloat() * (GsonHelper.getAsFloat(range, "max") - min));
    }

    @Override
    public String toString() {
        return "LootTable{" + id + "}";
    }
}
