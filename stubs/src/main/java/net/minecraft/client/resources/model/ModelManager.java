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
