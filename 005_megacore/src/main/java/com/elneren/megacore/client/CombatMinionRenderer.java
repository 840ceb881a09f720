/*
 * Renders wither minions with the vanilla biped model baked from the wither skeleton layer and a
 * fixed vanilla texture. MobRenderer applies the scale override to the pose stack before the model
 * is drawn.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.combat.CombatWitherMinion;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/** Draws wither minions as wither skeletons: the skeleton model at 1.2 scale. */
public final class CombatMinionRenderer extends MobRenderer<CombatWitherMinion, HumanoidModel<CombatWitherMinion>> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/entity/skeleton/wither_skeleton.png");

    public CombatMinionRenderer(EntityRendererProvider.Context context) {
        // 0.5F is the shadow radius.
        super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.WITHER_SKELETON)), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(CombatWitherMinion entity) {
        // The same texture for every minion, whatever its state.
        return TEXTURE;
    }

    @Override
    protected void scale(CombatWitherMinion entity, PoseStack poseStack, float partialTick) {
        // An equal factor on all three axes enlarges the model by a fifth without distorting its
        // proportions.
        poseStack.scale(1.2F, 1.2F, 1.2F);
    }
}
