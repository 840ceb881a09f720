// Stand-in for Minecraft's MobEffectTextureManager: the icon sprite of each mob effect in the effect atlas.
package net.minecraft.client.resources;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;

public class MobEffectTextureManager {
    private static final ResourceLocation ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/mob_effects.png");
    private static final ResourceLocation MISSING = ResourceLocation.withDefaultNamespace("missingno");
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();

    /** The sprite named after the effect's id (an unregistered effect gets the missing sprite). */
    public TextureAtlasSprite get(Holder<MobEffect> effect) {
        ResourceLocation name = effect.unwrapKey().map(key -> key.location()).orElse(MISSING);
        return sprites.computeIfAbsent(name, id -> new TextureAtlasSprite(ATLAS, id));
    }
}
