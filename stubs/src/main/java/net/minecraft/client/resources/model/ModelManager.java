// Stand-in for Minecraft's ModelManager: the baked models by id, with the missing model as fallback.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.ItemOverrides;

public class ModelManager {
    private final BakedModel missing = new Empty();
    private final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();

    public ModelManager() {
        models.put(ModelBakery.MISSING_MODEL_VARIANT, missing);
    }

    /** The live model map, as baking fills it. */
    public Map<ModelResourceLocation, BakedModel> models() {
        return models;
    }

    public BakedModel getModel(ModelResourceLocation id) {
        return models.getOrDefault(id, missing);
    }

    public BakedModel getMissingModel() {
        return missing;
    }

    /**
     * Bakes the client's models: each item model file (models/item/<item>.json, the item's inventory model) and each
     * additional model asked for (models/<path>.json); a model bakes plain (no quads are built here) with the item
     * overrides its file lists, and one without a file as the missing model.
     */
    public void bake(net.minecraft.server.packs.resources.ResourceManager resources, java.util.Set<ModelResourceLocation> additional) {
        resources.listResources("models/item", file -> file.getPath().endsWith(".json")).forEach((file, resource) ->
                models.put(ModelResourceLocation.inventory(file.withPath(file.getPath().substring("models/item/".length(),
                        file.getPath().length() - ".json".length()))), bake(resource)));
        for (ModelResourceLocation id : additional) {
            models.put(id, resources.getResource(id.id().withPath("models/" + id.id().getPath() + ".json")).map(this::bake).orElse(missing));
        }
    }

    private BakedModel bake(net.minecraft.server.packs.resources.Resource resource) {
        java.util.Set<net.minecraft.resources.ResourceLocation> properties = new java.util.LinkedHashSet<>();
        try (java.io.Reader reader = resource.openAsReader()) {
            com.google.gson.JsonObject model = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
            if (model.has("overrides")) for (com.google.gson.JsonElement override : model.getAsJsonArray("overrides")) {
                override.getAsJsonObject().getAsJsonObject("predicate").keySet().forEach(key -> properties.add(net.minecraft.resources.ResourceLocation.parse(key)));
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return new Plain(properties.isEmpty() ? ItemOverrides.EMPTY : new ItemOverrides(List.copyOf(properties)));
    }

    private record Plain(ItemOverrides getOverrides) implements BakedModel {
        @Override
        public List<net.minecraft.client.renderer.block.model.BakedQuad> getQuads(
                net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.Direction side,
                net.minecraft.util.RandomSource random) {
            return List.of();
        }
    }

    private static final class Empty implements BakedModel {
        @Override
        public List<net.minecraft.client.renderer.block.model.BakedQuad> getQuads(
                net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.Direction side,
                net.minecraft.util.RandomSource random) {
            return List.of();
        }

        @Override
        public ItemOverrides getOverrides() {
            return ItemOverrides.EMPTY;
        }
    }
}
