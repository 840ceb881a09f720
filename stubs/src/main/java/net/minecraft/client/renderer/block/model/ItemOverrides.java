// Stand-in for Minecraft's ItemOverrides: the model swaps an item model makes by item property; EMPTY has none.
package net.minecraft.client.renderer.block.model;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public class ItemOverrides {
    public static final ItemOverrides EMPTY = new ItemOverrides(List.of());
    private final List<ResourceLocation> properties;

    public ItemOverrides(List<ResourceLocation> properties) {
        this.properties = List.copyOf(properties);
    }

    public List<ResourceLocation> properties() {
        return properties;
    }
}
