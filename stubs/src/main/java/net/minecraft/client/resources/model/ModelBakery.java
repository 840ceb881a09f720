// Stand-in for Minecraft's ModelBakery: names the missing-model variant.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public class ModelBakery {
    public static final ModelResourceLocation MISSING_MODEL_VARIANT =
        ModelResourceLocation.standalone(ResourceLocation.withDefaultNamespace("builtin/missing"));
}
