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

    /** Length in seconds at play speed 1; animations are not authored here, so every one lasts a second. */
    public float getTotalTime() {
        return 1.0F;
    }

    /** Plays at normal speed. */
    public float getPlaySpeed(yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch<?> patch, StaticAnimation animation) {
        return 1.0F;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
