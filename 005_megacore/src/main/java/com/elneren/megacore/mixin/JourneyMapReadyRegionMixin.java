/*
 * Before a JourneyMap region tile renders, this checks the shared RegionImageCache for a holder
 * that already has a usable texture for the tile's map type, and passes that texture to the tile's
 * own textureImageUpdated. Only tiles that should render, are not yet texture-ready and have a
 * cached LOD level of 0 are considered. The tile's render then continues normally in every case.
 */
package com.elneren.megacore.mixin;

import journeymap.client.model.map.MapState;
import journeymap.client.model.region.ImageHolder;
import journeymap.client.model.region.RegionImageCache;
import journeymap.client.model.region.RegionImageSet;
import journeymap.client.render.map.RegionTile;
import journeymap.client.texture.RegionTexture;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RegionTile.class, remap = false)
public abstract class JourneyMapReadyRegionMixin {
    @Shadow @Final private RegionImageSet.Key regionImageSetKey;
    @Shadow @Final private MapState state;
    @Shadow private int cachedLodLevel;
    @Shadow private boolean shouldRender;
    @Shadow private volatile boolean textureReady;

    @Shadow public abstract void textureImageUpdated(RegionTexture texture);

    @Inject(method = "render", at = @At("HEAD"), remap = false)
    private void megacore$useReadyRegion(
            GuiGraphics graphics, MultiBufferSource buffers,
            double xOffset, double zOffset, float opacity, CallbackInfo callback) {
        // Skips hidden tiles, tiles that already have a texture, and tiles whose cached LOD level
        // is not 0, so the cache lookup runs only for level-0 tiles still waiting.
        if (!shouldRender || textureReady || cachedLodLevel != 0) return;
        ImageHolder holder = RegionImageCache.INSTANCE.getRegionImageSet(regionImageSetKey)
                .getExistingHolder(state.getMapType());
        // A missing holder, or one with no texture, leaves the tile to its normal loading.
        if (holder == null || !holder.hasTexture()) return;
        RegionTexture texture = holder.getTexture();
        // A defunct texture, or one without an image, is not handed over.
        if (texture != null && !texture.isDefunct() && texture.hasImage()) {
            // An already loaded region texture is handed to the tile directly.
            textureImageUpdated(texture);
        }
    }
}
