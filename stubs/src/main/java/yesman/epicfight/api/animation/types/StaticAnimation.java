// Stand-in for Epic Fight's StaticAnimation: an animation known by its registry id.
package yesman.epicfight.api.animation.types;

import net.minecraft.resources.ResourceLocation;

public class StaticAnimation {
    private final ResourceLocation id;

    public StaticAnimation(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getRegistryName() {
        return id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
