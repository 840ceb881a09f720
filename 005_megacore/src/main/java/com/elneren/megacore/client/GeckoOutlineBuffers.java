package com.elneren.megacore.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/** Fetches a fresh buffer for the render type unless this is a re-render pass. */
public final class GeckoOutlineBuffers {
    private GeckoOutlineBuffers() {
    }

    /**
     * On a re-render pass this returns null, so callers must accept null rather than write to it.
     */
    public static VertexConsumer refresh(boolean reRender, MultiBufferSource source, RenderType renderType) {
        return reRender ? null : source.getBuffer(renderType);
    }
}
