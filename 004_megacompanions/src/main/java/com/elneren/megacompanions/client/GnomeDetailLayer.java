/*
 * Render layer that draws the parent model's detail parts in a second pass. It uses the same voxel
 * texture as the main body and the entity's overlay coordinates.
 */
package com.elneren.megacompanions.client;

import com.elneren.megacompanions.entity.GnomeEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

public final class GnomeDetailLayer extends RenderLayer<GnomeEntity, GnomeModel> {
    private static final ResourceLocation NEUTRAL_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "megacompanions", "textures/entity/gnome_voxel.png");

    public GnomeDetailLayer(RenderLayerParent<GnomeEntity, GnomeModel> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
            GnomeEntity entity, float limbSwing, float limbSwingAmount, float partialTick,
            float ageInTicks, float netHeadYaw, float headPitch) {
        // The cutout render type discards transparent texels, and no-cull keeps back faces
        // visible.
        VertexConsumer buffer = buffers.getBuffer(RenderType.entityCutoutNoCull(NEUTRAL_TEXTURE));
        // A whiteness of 0 keeps the hurt tint from the entity's state but adds no white flash.
        getParentModel().renderDetails(poseStack, buffer, packedLight,
                LivingEntityRenderer.getOverlayCoords(entity, 0.0F));
    }
}
