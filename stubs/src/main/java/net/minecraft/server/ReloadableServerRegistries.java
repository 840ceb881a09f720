// Stand-in for Minecraft's ReloadableServerRegistries: the loot tables of the server's data packs.
package net.minecraft.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {
    }

    public static class Holder {
        private final ResourceManager resources;
        private final Map<ResourceKey<LootTable>, LootTable> lootTables = new ConcurrentHashMap<>();

        public Holder(ResourceManager resources) {
            this.resources = resources;
        }

        /** The table of the file data/<namespace>/loot_table/<path>.json, with its pools, else LootTable.EMPTY. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            // Each table is read on its first request and cached from then on. Minecraft instead
            // parses every table while it loads the data packs. Here a missing file caches EMPTY,
            // and an IOException escapes this lookup.
            return lootTables.computeIfAbsent(key, k -> {
                ResourceLocation id = k.location();
                ResourceLocation file = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "loot_table/" + id.getPath() + ".json");
                var resource = resources.getResource(file);
                if (resource.isEmpty()) return LootTable.EMPTY;
                try (var reader = resource.get().openAsReader()) {
                    com.google.gson.JsonObject json = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
                    return new LootTable(k, json.has("pools") ? json.getAsJsonArray("pools") : new com.google.gson.JsonArray());
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException("Cannot read loot table " + id, e);
                }
            });
        }
    }
}
