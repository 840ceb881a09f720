/*
 * Render layer that puts a role-based item in the gnome's right hand. For quest NPCs it also shows
 * the off-hand item in the left hand. visualStack picks the main stack; if that stack is empty the
 * method returns early, so the off-hand item is not drawn either.
 */
package com.elneren.megacompanions.client;

import com.elneren.megacompanions.api.CompanionWorkTool;
import com.elneren.megacompanions.entity.GnomeEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class GnomeHeldItemLayer extends RenderLayer<GnomeEntity, GnomeModel> {
    /**
     * The main-hand item is scaled to 0.64; the off-hand item uses 0.5.
     */
    private static final float GNOME_ITEM_SCALE = 0.64F;
    /**
     * Shared static stacks, created once and reused for every gnome and every frame.
     */
    private static final ItemStack GARDENER_HOE = new ItemStack(Items.IRON_HOE);
    private static final ItemStack FORGE_MACE = new ItemStack(Items.MACE);
    private static final ItemStack MINER_PICKAXE = new ItemStack(Items.IRON_PICKAXE);
    private static final ItemStack LUMBERJACK_AXE = new ItemStack(Items.IRON_AXE);

    private final ItemInHandRenderer itemInHandRenderer;

    public GnomeHeldItemLayer(RenderLayerParent<GnomeEntity, GnomeModel> renderer,
            ItemInHandRenderer itemInHandRenderer) {
        super(renderer);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
            GnomeEntity entity, float limbSwing, float limbSwingAmount, float partialTick,
            float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack stack = visualStack(entity);
        if (stack.isEmpty()) {
            return;
        }

        // Push and pop confine the hand translation, rotations and scale to this item, so later
        // layers see an unchanged pose.
        poseStack.pushPose();
        getParentModel().translateToRightHandGrip(poseStack);
        // A -90 degree X turn followed by a 180 degree Y turn at the grip point; the off-hand
        // branch repeats the same pair.
        poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        poseStack.scale(GNOME_ITEM_SCALE, GNOME_ITEM_SCALE, GNOME_ITEM_SCALE);
        // false marks this as the right (main) hand.
        itemInHandRenderer.renderItem(entity, stack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                false, poseStack, buffer, packedLight);
        poseStack.popPose();

        if (entity.isQuestNpc() && !entity.getOffhandItem().isEmpty()) {
            poseStack.pushPose();
            getParentModel().translateToLeftHandGrip(poseStack);
            poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
            poseStack.scale(0.5F, 0.5F, 0.5F);
            // true marks this as the left hand, matching the left-hand display context.
            itemInHandRenderer.renderItem(entity, entity.getOffhandItem(),
                    ItemDisplayContext.THIRD_PERSON_LEFT_HAND, true, poseStack, buffer, packedLight);
            poseStack.popPose();
        }
    }

    private static ItemStack visualStack(GnomeEntity entity) {
        // The switch covers every visual role. GUARD shows the entity's real main-hand item, so an
        // empty hand draws nothing. GATHERER shows the axe only for the AXE tool and the pickaxe
        // for any other tool.
        return switch (entity.visualRole()) {
            case GARDENER -> GARDENER_HOE;
            case FORGE_KEEPER -> FORGE_MACE;
            case GATHERER -> entity.workTool() == CompanionWorkTool.AXE
                    ? LUMBERJACK_AXE
                    : MINER_PICKAXE;
            case GUARD -> entity.getMainHandItem();
            case CARRIER -> ItemStack.EMPTY;
        };
    }
}
