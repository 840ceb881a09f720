/*
 * Renders the combat echo through a MobRenderer with a hand-built five-part model and one fixed
 * texture. The mesh is baked once per renderer instance. On each frame, MobRenderer calls
 * setupAnim, which only turns the root part about the z axis. It then calls renderToBuffer, which
 * draws the whole part tree in one call. Every part is a direct child of the root, so that one
 * rotation moves all of them together.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.combat.CombatEchoEntity;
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

/**
 * Draws the wither echo strike as a ghostly wither: three skulls over a spine and ribs, using the
 * wither's texture. It casts no shadow.
 */
public final class CombatEchoRenderer extends MobRenderer<CombatEchoEntity, CombatEchoRenderer.Model> {
    /**
     * One location shared by every echo; getTextureLocation ignores the entity and always returns
     * it.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/entity/wither/wither.png");

    public CombatEchoRenderer(EntityRendererProvider.Context context) {
        // A fresh Model per renderer, with 0.0F as the shadow radius.
        super(context, new Model(), 0.0F);
    }

    @Override
    public ResourceLocation getTextureLocation(CombatEchoEntity entity) {
        return TEXTURE;
    }

    /**
     * Keeps only the baked root, because the animation never touches an individual part.
     */
    public static final class Model extends EntityModel<CombatEchoEntity> {
        private final ModelPart root;

        Model() {
            MeshDefinition mesh = new MeshDefinition();
            // A 20-wide bar centred on x = 0, spanning -10 to 10, under the heads.
            mesh.getRoot().addOrReplaceChild("shoulders", CubeListBuilder.create().texOffs(0, 16)
                    .addBox(-10, 3.9F, -0.5F, 20, 3, 3), PartPose.ZERO);
            // A 3x10x3 spine with three 11-wide ribs at y 1.5, 4 and 6.5, all ribs sharing one
            // texture patch; the part is moved to (-2, 6.9, -0.5) and tilted 0.2 rad about x.
            mesh.getRoot().addOrReplaceChild("ribcage", CubeListBuilder.create().texOffs(0, 22)
                    .addBox(0, 0, 0, 3, 10, 3).texOffs(24, 22).addBox(-4, 1.5F, 0.5F, 11, 2, 2)
                    .texOffs(24, 22).addBox(-4, 4, 0.5F, 11, 2, 2).texOffs(24, 22).addBox(-4, 6.5F, 0.5F, 11, 2, 2),
                    PartPose.offsetAndRotation(-2, 6.9F, -0.5F, 0.2F, 0, 0));
            mesh.getRoot().addOrReplaceChild("center_head", CubeListBuilder.create().texOffs(0, 0)
                    .addBox(-4, -4, -4, 8, 8, 8), PartPose.ZERO);
            // The 6-wide side heads start at x = -4, so offset -8 puts this one at -12..-6 and
            // offset 10 puts the left one at 6..12, mirroring each other about x = 0.
            mesh.getRoot().addOrReplaceChild("right_head", CubeListBuilder.create().texOffs(32, 0)
                    .addBox(-4, -4, -4, 6, 6, 6), PartPose.offset(-8, 4, 0));
            mesh.getRoot().addOrReplaceChild("left_head", CubeListBuilder.create().texOffs(32, 0)
                    .addBox(-4, -4, -4, 6, 6, 6), PartPose.offset(10, 4, 0));
            // The wither texture is 64x64.
            root = LayerDefinition.create(mesh, 64, 64).bakeRoot();
        }

        /**
         * zRot is assigned rather than added, so the sway never accumulates; its period is 2π/0.2,
         * about 31 ticks, with age about 7.85 giving the full 0.1 rad.
         */
        @Override
        public void setupAnim(CombatEchoEntity entity, float limbSwing, float limbAmount, float age,
                              float yaw, float pitch) {
            // A slow sway of about 0.1 rad gives the echo a drifting look.
            root.zRot = (float) Math.sin(age * 0.2F) * 0.1F;
        }

        @Override
        public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay, int tint) {
            // Light, overlay and tint go to the root unchanged.
            root.render(pose, consumer, light, overlay, tint);
        }
    }
}
