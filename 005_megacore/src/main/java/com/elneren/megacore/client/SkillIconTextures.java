/*
 * Supplies muted copies of skill icons for unlearned skills without changing the registered source
 * textures. texture returns the source for learned skills. Otherwise, on first request,
 * createMuted reads the source image, passes every pixel through SkillLearningStyle.mutedPixel,
 * registers the result as a dynamic texture under a derived path, and caches the mapping. On a
 * resource reload, onResourceManagerReload releases the derived textures and empties the cache, so
 * the next request rebuilds them from the new resources.
 */
package com.elneren.megacore.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/** Creates cached client-only muted icon aliases without mutating registered textures. */
public final class SkillIconTextures implements ResourceManagerReloadListener {
    public static final SkillIconTextures INSTANCE = new SkillIconTextures();
    /**
     * Maps each source to its muted texture. When loading failed the entry maps to the source
     * itself, so a failed load is not retried until the next reload.
     */
    private final Map<ResourceLocation, ResourceLocation> muted = new HashMap<>();

    private SkillIconTextures() { }

    public ResourceLocation texture(ResourceLocation source, boolean learned) {
        return learned ? source : muted.computeIfAbsent(source, this::createMuted);
    }

    private ResourceLocation createMuted(ResourceLocation source) {
        Minecraft client = Minecraft.getInstance();
        try (InputStream input = client.getResourceManager().open(source)) {
            NativeImage image = NativeImage.read(input);
            try {
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        image.setPixelRGBA(x, y, SkillLearningStyle.mutedPixel(image.getPixelRGBA(x, y)));
                    }
                }
                ResourceLocation result = ResourceLocation.fromNamespaceAndPath("megacore",
                        "muted_skills/" + source.getNamespace() + "/" + source.getPath());
                client.getTextureManager().register(result, new DynamicTexture(image));
                return result;
            } catch (RuntimeException error) {
                // The dynamic texture keeps the image; close it only when registering fails.
                image.close();
                throw error;
            }
        } catch (IOException error) {
            LogUtils.getLogger().warn("Could not load skill icon {}", source, error);
            // Falling back to the source means the icon is still drawn, just unmuted.
            return source;
        }
    }

    @Override public void onResourceManagerReload(ResourceManager resources) {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        // Entries that map to their own source are failed loads, which this class never
        // registered, so they are not released.
        muted.forEach((source, result) -> { if (!source.equals(result)) textures.release(result); });
        muted.clear();
    }
}
