// Stand-in for Minecraft's TextureAtlasSprite: one named image within an atlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/**
 * Takes its corner UVs as constructor arguments, while Minecraft works them out from where the
 * sprite's contents were stitched into the atlas.
 */
public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final ResourceLocation name;

    public TextureAtlasSprite(ResourceLocation atlasLocation, ResourceLocation name) {
        this.atlasLocation = atlasLocation;
        this.name = name;
    }

    /** The sprite's corners within the atlas, 0..1 (the whole atlas unless placed). */
    private float u0, v0, u1 = 1.0F, v1 = 1.0F;

    public TextureAtlasSprite(ResourceLocation atlasLocation, ResourceLocation name, float u0, float v0, float u1, float v1) {
        this(atlasLocation, name);
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
    }

    public float getU0() {
        return u0;
    }

    public float getV0() {
        return v0;
    }

    public float getU1() {
        return u1;
    }

    public float getV1() {
        return v1;
    }

    public ResourceLocation atlasLocation() {
        return atlasLocation;
    }

    public ResourceLocation name() {
        return name;
    }
}
