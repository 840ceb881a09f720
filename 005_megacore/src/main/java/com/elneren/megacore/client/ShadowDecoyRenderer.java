/*
 * Renders the shadow decoy entity with a small four-box model and a fixed texture, and casts no
 * ground shadow. Each frame, the model's setupAnim moves its root slightly up and down with the
 * entity's age, giving a slow bob.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.enchanting.ShadowDecoyEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class ShadowDecoyRenderer extends MobRenderer<ShadowDecoyEntity, ShadowDecoyRenderer.Model> {
    public ShadowDecoyRenderer(EntityRendererProvider.Context context) {
        // A shadow radius of 0 means no round shadow is drawn under the decoy.
        super(context, new Model(), 0.0F);
    }

    @Override public ResourceLocation getTextureLocation(ShadowDecoyEntity entity) {
        return ResourceLocation.parse("megacore:textures/entity/shed_shadow.png");
    }

    public static final class Model extends EntityModel<ShadowDecoyEntity> {
        private final ModelPart root;
        Model() {
            MeshDefinition mesh = new MeshDefinition();
            // Boxes sit at negative y because the root is placed 24 units down; the two lower
            // boxes end at y 0, so they meet that base line. The texture offsets fit the 64x32
            // texture size given when baking.
            mesh.getRoot().addOrReplaceChild("hood", CubeListBuilder.create().texOffs(0, 0).addBox(-4, -29, -3, 8, 8, 6), PartPose.ZERO);
            mesh.getRoot().addOrReplaceChild("mantle", CubeListBuilder.create().texOffs(0, 16).addBox(-6, -21, -2, 12, 6, 4), PartPose.ZERO);
            // The left and right boxes are tilted by ±0.1 radians about z, so they splay apart.
            mesh.getRoot().addOrReplaceChild("left", CubeListBuilder.create().texOffs(32, 0).addBox(-5, -15, -1, 4, 15, 3), PartPose.rotation(0, 0, 0.1F));
            mesh.getRoot().addOrReplaceChild("right", CubeListBuilder.create().texOffs(46, 0).addBox(1, -15, -1, 4, 15, 3), PartPose.rotation(0, 0, -0.1F));
            root = LayerDefinition.create(mesh, 64, 32).bakeRoot();
            // Starting height, used until setupAnim first runs.
            root.y = 24;
        }
        @Override public void setupAnim(ShadowDecoyEntity entity, float limbSwing, float limbAmount, float age, float yaw, float pitch) {
            // Bobs by ±0.5 units around 24; with 0.15 radians per tick, one cycle takes about 42
            // ticks.
            root.y = 24 + (float) Math.sin(age * 0.15) * 0.5F;
        }
        @Override public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay, int tint) {
            root.render(pose, consumer, light, overlay, tint);
        }
    }
}
