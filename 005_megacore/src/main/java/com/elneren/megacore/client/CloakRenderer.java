package com.elneren.megacore.client;

import com.elneren.megacore.inventory.CloakEquipment;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

/**
 * Curio renderer for the cloak: the cloak's armor textures drawn on the body and arms of an outer
 * armor model that follows the wearer's pose, widened by CloakRenderShell inside the rendering view.
 */
public final class CloakRenderer implements ICurioRenderer {
    /** Chest armor's outer model: the biped grown by one pixel on a 64x32 texture, body and arms only. */
    private final HumanoidModel<LivingEntity> armorModel = new HumanoidModel<>(
            LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(1.0F), 0.0F), 64, 32).bakeRoot());

    public CloakRenderer() {
        armorModel.head.visible = armorModel.hat.visible = armorModel.rightLeg.visible = armorModel.leftLeg.visible = false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack,
            SlotContext slotContext, PoseStack poseStack, RenderLayerParent<T, M> parent,
            MultiBufferSource buffer, int light, float limbSwing, float limbSwingAmount,
            float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        // Only humanoid models have the body and arms the cloak covers.
        if (!(parent.getModel() instanceof HumanoidModel<?> model) || !CloakEquipment.accepts(stack)) return;
        ((HumanoidModel<LivingEntity>) model).copyPropertiesTo(armorModel);
        try (var view = CloakEquipment.view(slotContext.entity(), stack, true);
                var shell = CloakRenderShell.model(armorModel)) {
            for (var layer : ((ArmorItem) stack.getItem()).getMaterial().value().layers()) {
                armorModel.renderToBuffer(poseStack, buffer.getBuffer(armorModel.renderType(layer.texture(false))),
                        light, OverlayTexture.NO_OVERLAY);
            }
        }
    }
}
