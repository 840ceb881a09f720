/*
 * Draws survivor NPCs with a player-shaped model that is re-chosen on every frame. Each call to
 * render first picks the slim-armed or wide-armed model from the NPC's role in NpcRoleRegistry,
 * then sets both arm poses from the held items, and only after that hands off to the parent
 * renderer. The texture comes from the role id, and the held-item layer draws the items through
 * this renderer. Body rotation is reduced to a single yaw turn.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.npc.NpcAppearance;
import com.elneren.megacore.npc.NpcRole;
import com.elneren.megacore.npc.NpcRoleRegistry;
import com.elneren.megacore.npc.SurvivorNpcEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;

public final class SurvivorNpcRenderer extends MobRenderer<SurvivorNpcEntity, PlayerModel<SurvivorNpcEntity>> {
    /**
     * Returned by getTextureLocation only when the entity has no role id; any non-null id goes to
     * NpcAppearance instead.
     */
    private static final ResourceLocation UNASSIGNED_TEXTURE =
            ResourceLocation.withDefaultNamespace("missingno");
    // The wide-armed model is the one handed to the parent constructor.
    private final PlayerModel<SurvivorNpcEntity> wideModel = this.model;
    /**
     * Built from the slim player layer in the constructor and swapped into the model field by
     * render when the role asks for slim arms.
     */
    private final PlayerModel<SurvivorNpcEntity> slimModel;

    public SurvivorNpcRenderer(EntityRendererProvider.Context context) {
        // The wide player layer is baked with the model flag false and the slim one with true;
        // 0.45 is the shadow radius given to MobRenderer.
        super(context, new SurvivorNpcModel(context.bakeLayer(ModelLayers.PLAYER), false), 0.45F);
        this.slimModel = new SurvivorNpcModel(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        // The layer is given this renderer as its parent, so it sees whichever model render has
        // just put in place.
        this.addLayer(new SurvivorNpcHeldItemLayer(this, context.getItemInHandRenderer()));
    }

    @Override
    public void render(SurvivorNpcEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The swap must happen before super.render, because the parent and its layers draw
        // whatever this.model holds; a role the registry cannot find falls back to the wide model.
        this.model = NpcRoleRegistry.find(entity.roleId())
                .map(NpcRole::slimArms)
                .orElse(false) ? this.slimModel : this.wideModel;
        // Only the main hand can take the spyglass pose, and only while the NPC is actively using
        // a spyglass; otherwise a held item gets the plain ITEM pose.
        HumanoidModel.ArmPose spyglassPose = entity.isUsingItem()
                && entity.getUseItem().is(Items.SPYGLASS)
                ? HumanoidModel.ArmPose.SPYGLASS
                : HumanoidModel.ArmPose.ITEM;
        this.model.rightArmPose = entity.getMainHandItem().isEmpty()
                ? HumanoidModel.ArmPose.EMPTY
                : spyglassPose;
        // The off hand has no special case: any non-empty stack poses the left arm as ITEM.
        this.model.leftArmPose = entity.getOffhandItem().isEmpty()
                ? HumanoidModel.ArmPose.EMPTY
                : HumanoidModel.ArmPose.ITEM;
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(SurvivorNpcEntity entity) {
        return entity.roleId() == null
                ? UNASSIGNED_TEXTURE
                : NpcAppearance.textureFor(entity.roleId());
    }

    @Override
    protected void setupRotations(SurvivorNpcEntity entity, PoseStack poseStack,
                                  float bob, float yBodyRot, float partialTick, float scale) {
        // Only this yaw turn is applied, since super is not called; none of the parent's other
        // rotations run for this entity.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - yBodyRot));
    }
}
