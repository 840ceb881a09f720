// Stand-in for Minecraft's ServerAdvancementManager: the advancements read from the data packs, by id.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import javax.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

public class ServerAdvancementManager {
    private Map<ResourceLocation, AdvancementHolder> advancements = Map.of();

    /** Builds the advancements from their JSON (parent and criteria names); a malformed one is skipped. */
    protected void apply(Map<ResourceLocation, JsonElement> jsons, ResourceManager resourceManager, ProfilerFiller profiler) {
        Map<ResourceLocation, AdvancementHolder> loaded = new LinkedHashMap<>();
        jsons.forEach((id, json) -> {
            if (!json.isJsonObject()) return;
            JsonObject object = json.getAsJsonObject();
            Optional<ResourceLocation> parent = object.has("parent")
                    ? Optional.ofNullable(ResourceLocation.tryParse(object.get("parent").getAsString())) : Optional.empty();
            Set<String> criteria = object.has("criteria") && object.get("criteria").isJsonObject()
                    ? new LinkedHashSet<>(object.getAsJsonObject("criteria").keySet()) : Set.of();
            loaded.put(id, new AdvancementHolder(id, new Advancement(parent, Optional.empty(), criteria)));
        });
        advancements = Map.copyOf(loaded);
    }

    /** Reads every data/<namespace>/advancement/**.json of the packs. */
    public void reload(ResourceManager resourceManager) {
        Map<ResourceLocation, JsonElement> jsons = new LinkedHashMap<>();
        resourceManager.listResources("advancement", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath().substring("advancement/".length(), file.getPath().length() - ".json".length());
            try (var reader = resource.openAsReader()) {
                jsons.put(ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path), com.google.gson.JsonParser.parseReader(reader));
            } catch (Exception ignored) {
                // A file that cannot be read or parsed is left out, as a broken pack entry would be.
            }
        });
        apply(jsons, resourceManager, ProfilerFiller.EMPTY);
    }

    @Nullable
    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }
}
