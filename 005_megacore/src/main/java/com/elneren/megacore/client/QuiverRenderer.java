/*
 * Curios renderer that draws the equipped quiver item on a humanoid wearer's back. It enters the
 * body part's pose, applies a fixed offset, a tilt, a half-turn and a 0.8 scale, then renders the
 * stack as a fixed-context item. Models that are not humanoid are skipped before any pose change.
 * The push and pop pair leaves the pose stack as it found it.
 */
package com.elneren.megacore.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

public final class QuiverRenderer implements ICurioRenderer {
    public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack,
            SlotContext slotContext, PoseStack pose, RenderLayerParent<T, M> parent,
            MultiBufferSource buffers, int light, float limbSwing, float limbSwingAmount,
            float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (!(parent.getModel() instanceof HumanoidModel<?> model)) return;
        pose.pushPose();
        // Moves into the body part's local space, so the quiver follows the body's position and
        // rotation.
        model.body.translateAndRotate(pose);
        // Place the quiver on the back, tilted.
        pose.translate(0.15D, 0.22D, 0.22D);
        pose.mulPose(Axis.ZP.rotationDegrees(-22.0F));
        // The half-turn about Y turns the item around after the tilt about Z.
        pose.mulPose(Axis.YP.rotationDegrees(180.0F));
        pose.scale(0.8F, 0.8F, 0.8F);
        // The wearer's entity id is passed as the item render seed, so the same wearer renders the
        // same way every frame.
        Minecraft.getInstance().getItemRenderer().renderStatic(slotContext.entity(), stack,
                ItemDisplayContext.FIXED, false, pose, buffers, slotContext.entity().level(),
                light, OverlayTexture.NO_OVERLAY, slotContext.entity().getId());
        pose.popPose();
    }
}
