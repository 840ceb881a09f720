/*
 * Entity renderer for the gnome. It bakes the gnome model from the client's registered layer,
 * casts a shadow of radius 0.30, and adds the held-item layer. getTextureLocation returns one
 * fixed voxel texture whatever the entity's state.
 */
package com.elneren.megacompanions.client;

import com.elneren.megacompanions.entity.GnomeEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class GnomeRenderer extends MobRenderer<GnomeEntity, GnomeModel> {
    private static final ResourceLocation NEUTRAL_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "megacompanions", "textures/entity/gnome_voxel.png");

    public GnomeRenderer(EntityRendererProvider.Context context) {
        super(context, new GnomeModel(context.bakeLayer(GnomeClient.GNOME_LAYER)), 0.30F);
        // The item-in-hand renderer comes from the provider context, and the layer uses it to draw
        // tools at the hand grips.
        addLayer(new GnomeHeldItemLayer(this, context.getItemInHandRenderer()));
    }

    @Override
    public ResourceLocation getTextureLocation(GnomeEntity entity) {
        return NEUTRAL_TEXTURE;
    }
}
