/*
 * Curios renderer that draws the worn trophy item on the wearer, either slung across the back or
 * held in the right hand. ClientActiveTrophyState, keyed by entity id, chooses the mode on each
 * frame. Both modes start from a humanoid model part's transform, so the item follows that part's
 * animation. Nothing is drawn when the parent model is not humanoid.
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

public final class UniversalBackTrophyRenderer implements ICurioRenderer {
    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack,
            SlotContext slotContext, PoseStack poseStack, RenderLayerParent<T, M> parent,
            MultiBufferSource buffer, int light, float limbSwing, float limbSwingAmount,
            float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        // The arm and body parts used below only exist on HumanoidModel, so any other parent model
        // skips drawing entirely.
        if (!(parent.getModel() instanceof HumanoidModel<?> model)) {
            return;
        }
        LivingEntity entity = slotContext.entity();
        // Pushed here and popped at the end so the part transform and the offsets applied below do
        // not leak into later rendering on the same stack.
        poseStack.pushPose();
        if (ClientActiveTrophyState.isActive(entity.getId())) {
            // Attaching to the right arm part makes the item swing with the arm.
            model.rightArm.translateAndRotate(poseStack);
            // Active trophy: held in the right hand, grip axis rotated down.
            poseStack.translate(-0.05, 0.62, -0.05);
            poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
            renderItem(entity, stack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, poseStack,
                    buffer, light);
        } else {
            // The body part transform makes the back item lean and turn with the torso.
            model.body.translateAndRotate(poseStack);
            applyUniversalBackTransform(poseStack);
            renderItem(entity, stack, ItemDisplayContext.FIXED, poseStack, buffer, light);
        }
        poseStack.popPose();
    }

    /**
     * The order matters because each call acts in the frame left by the one before. The item is
     * first moved up 0.10 and back 0.22, then tilted 42 degrees about Z, turned 180 degrees about
     * Y to face outward, tipped 8 degrees about X, and finally shrunk to 72 percent.
     */
    private static void applyUniversalBackTransform(PoseStack poseStack) {
        poseStack.translate(0.0, 0.10, 0.22);
        poseStack.mulPose(Axis.ZP.rotationDegrees(42.0F));
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        poseStack.mulPose(Axis.XP.rotationDegrees(8.0F));
        poseStack.scale(0.72F, 0.72F, 0.72F);
    }

    private static void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext display,
            PoseStack poseStack, MultiBufferSource buffer, int light) {
        // The false argument marks this as not the left hand, and the entity id is passed as the
        // render seed.
        Minecraft.getInstance().getItemRenderer().renderStatic(entity, stack, display, false,
                poseStack, buffer, entity.level(), light, OverlayTexture.NO_OVERLAY, entity.getId());
    }
}
