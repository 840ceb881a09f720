/*
 * Draws projectile entities turned by interpolated yaw and pitch. Spell projectiles with a
 * non-empty visual item render that item. All other projectiles are drawn as three crossed diamond
 * blades in the lightning render type. Each blade is a translucent outer layer, tinted with the
 * spell colour or a fixed default, plus a bright opaque core. Both paths pop the pose before
 * calling the superclass, so its drawing uses the entity's unrotated frame.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.spell.SpellProjectileEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;

/** Renders projectiles as glowing blades, or as their visual item for spells that have one. */
public final class MagicArrowRenderer<T extends Projectile> extends EntityRenderer<T> {
    private final ItemRenderer itemRenderer;

    public MagicArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
        itemRenderer = context.getItemRenderer();
    }

    @Override
    public ResourceLocation getTextureLocation(T arrow) {
        // The blade path draws untextured vertices, so this atlas is only a required return value.
        return InventoryMenu.BLOCK_ATLAS;
    }

    @Override
    public void render(T arrow, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        // rotLerp interpolates yaw the short way round across the ±180 wrap; pitch is negated.
        pose.mulPose(Axis.YP.rotationDegrees(Mth.rotLerp(partial, arrow.yRotO, arrow.getYRot())));
        pose.mulPose(Axis.XP.rotationDegrees(-Mth.lerp(partial, arrow.xRotO, arrow.getXRot())));
        if (arrow instanceof SpellProjectileEntity spell && !spell.visualItem().isEmpty()) {
            // Lay the flat item along the flight direction with its tip pointing forward.
            pose.mulPose(Axis.XP.rotationDegrees(90f));
            pose.mulPose(Axis.ZP.rotationDegrees(-45f));
            itemRenderer.renderStatic(spell.visualItem(), ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY,
                    pose, buffers, arrow.level(), arrow.getId());
            pose.popPose();
            super.render(arrow, yaw, partial, pose, buffers, light);
            return;
        }
        VertexConsumer vertices = buffers.getBuffer(RenderType.lightning());
        // The colour is packed 0xRRGGBB and split into bytes below; alpha is supplied separately.
        int color = arrow instanceof SpellProjectileEntity spell ? spell.color() : 0x3ccdff;
        // Each pass adds an outer blade (alpha 160) and a thinner, shorter core (alpha 255), then
        // turns 60° about the flight axis, so three passes cover 180°.
        for (int plane = 0; plane < 3; plane++) {
            blade(pose, vertices, .12f, .8f, color >> 16 & 255, color >> 8 & 255, color & 255, 160);
            blade(pose, vertices, .035f, .65f, 220, 250, 255, 255);
            pose.mulPose(Axis.ZP.rotationDegrees(60f));
        }
        pose.popPose();
        super.render(arrow, yaw, partial, pose, buffers, light);
    }

    /**
     * Emits one flat quad: a diamond with tips at ±length on Z and ±width on X, e.g. 0.12 by 0.8
     * for the outer layer, all in one colour.
     */
    private static void blade(PoseStack pose, VertexConsumer out, float width, float length, int r, int g, int b, int a) {
        var matrix = pose.last().pose();
        out.addVertex(matrix, 0, 0, length).setColor(r, g, b, a);
        out.addVertex(matrix, width, 0, 0).setColor(r, g, b, a);
        out.addVertex(matrix, 0, 0, -length).setColor(r, g, b, a);
        out.addVertex(matrix, -width, 0, 0).setColor(r, g, b, a);
    }
}
