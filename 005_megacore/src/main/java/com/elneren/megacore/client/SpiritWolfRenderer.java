/*
 * Renders the spirit wolf with a hand-built wolf-shaped model and the vanilla wolf texture. For
 * each frame, MobRenderer calls scale to size the whole model from the summon age, then
 * prepareMobModel, which stores the partial tick, then setupAnim. setupAnim poses legs, tail and
 * head and reads that stored partial tick for the bite. The model keeps handles to the six parts
 * it animates; body and upper_body keep their build-time pose.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.archery.SpiritWolfEntity;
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
import net.minecraft.util.Mth;

/**
 * Draws the summoned spirit wolf with the wolf texture. It grows in over the spawning ticks,
 * shrinks away while despawning, and lunges its head during a bite.
 */
public final class SpiritWolfRenderer extends MobRenderer<SpiritWolfEntity, SpiritWolfRenderer.Model> {
    /**
     * Shared by every spirit wolf; getTextureLocation ignores the entity.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("textures/entity/wolf/wolf.png");

    public SpiritWolfRenderer(EntityRendererProvider.Context context) {
        // 0.5F is the shadow radius.
        super(context, new Model(), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(SpiritWolfEntity entity) {
        return TEXTURE;
    }

    /**
     * Scale rises from 0 to 1 over the 20 spawning ticks and falls back to 0 over the 20 despawn
     * ticks. For example, age 10 gives 0.5 and age 630 gives 0.5.
     */
    @Override
    protected void scale(SpiritWolfEntity entity, PoseStack poseStack, float partialTick) {
        // Adding the partial tick makes the growth smooth between game ticks.
        float age = entity.summonAge() + partialTick;
        // The age at which the despawn shrink reaches zero.
        float end = SpiritWolfEntity.SPAWN_TICKS + SpiritWolfEntity.ACTIVE_TICKS + SpiritWolfEntity.DESPAWN_TICKS;
        float grow = Mth.clamp(age / SpiritWolfEntity.SPAWN_TICKS, 0.0F, 1.0F);
        float fade = Mth.clamp((end - age) / SpiritWolfEntity.DESPAWN_TICKS, 0.0F, 1.0F);
        // The smaller factor picks the active phase: a mid-life age has grow 1 and fade clamped to
        // 1, so the scale is 1. The 0.01 floor keeps the scale above zero at age 0 and past the
        // end.
        float scale = Math.max(0.01F, Math.min(grow, fade));
        poseStack.scale(scale, scale, scale);
    }

    public static final class Model extends EntityModel<SpiritWolfEntity> {
        private final ModelPart root;
        private final ModelPart head;
        private final ModelPart rightHindLeg;
        private final ModelPart leftHindLeg;
        private final ModelPart rightFrontLeg;
        private final ModelPart leftFrontLeg;
        private final ModelPart tail;
        /**
         * setupAnim has no partial-tick parameter, so the value stored by prepareMobModel, which
         * runs first, is kept here for the bite.
         */
        private float partialTick;

        Model() {
            MeshDefinition mesh = new MeshDefinition();
            var parts = mesh.getRoot();
            // A 6x6x4 skull, two 2x2x1 ears at x -2 and 2 sharing one texture patch, and a 3x3x4
            // muzzle reaching forward to z -5.
            parts.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0).addBox(-2, -3, -2, 6, 6, 4)
                    .texOffs(16, 14).addBox(-2, -5, 0, 2, 2, 1).texOffs(16, 14).addBox(2, -5, 0, 2, 2, 1)
                    .texOffs(0, 10).addBox(-0.5F, -0.001F, -5, 3, 3, 4), PartPose.offset(-1, 13.5F, -7));
            // Both torso boxes are turned π/2 about x so their height lies along the wolf's
            // length.
            parts.addOrReplaceChild("body", CubeListBuilder.create().texOffs(18, 14).addBox(-3, -2, -3, 6, 9, 6),
                    PartPose.offsetAndRotation(0, 14, 2, (float) Math.PI / 2F, 0, 0));
            parts.addOrReplaceChild("upper_body", CubeListBuilder.create().texOffs(21, 0).addBox(-3, -3, -3, 8, 6, 7),
                    PartPose.offsetAndRotation(-1, 14, -3, (float) Math.PI / 2F, 0, 0));
            // One builder serves all four legs; each still bakes to its own ModelPart, so each leg
            // rotates on its own.
            CubeListBuilder leg = CubeListBuilder.create().texOffs(0, 18).addBox(0, 0, -1, 2, 8, 2);
            parts.addOrReplaceChild("right_hind_leg", leg, PartPose.offset(-2.5F, 16, 7));
            parts.addOrReplaceChild("left_hind_leg", leg, PartPose.offset(0.5F, 16, 7));
            parts.addOrReplaceChild("right_front_leg", leg, PartPose.offset(-2.5F, 16, -4));
            parts.addOrReplaceChild("left_front_leg", leg, PartPose.offset(0.5F, 16, -4));
            // A fixed 0.6 rad upward tilt; setupAnim only sets yRot, so the tilt stays.
            parts.addOrReplaceChild("tail", CubeListBuilder.create().texOffs(9, 18).addBox(0, 0, -1, 2, 8, 2),
                    PartPose.offsetAndRotation(-1, 12, 8, 0.6F, 0, 0));
            // The wolf texture is 64x32.
            root = LayerDefinition.create(mesh, 64, 32).bakeRoot();
            // Child handles are looked up once here instead of by name on every frame.
            head = root.getChild("head");
            rightHindLeg = root.getChild("right_hind_leg");
            leftHindLeg = root.getChild("left_hind_leg");
            rightFrontLeg = root.getChild("right_front_leg");
            leftFrontLeg = root.getChild("left_front_leg");
            tail = root.getChild("tail");
        }

        @Override
        public void prepareMobModel(SpiritWolfEntity entity, float limbSwing, float limbAmount, float partialTick) {
            this.partialTick = partialTick;
        }

        @Override
        public void setupAnim(SpiritWolfEntity entity, float limbSwing, float limbAmount, float age,
                              float yaw, float pitch) {
            // Diagonal legs move together, half a cycle apart from the other pair.
            float swing = Mth.cos(limbSwing * 0.6662F) * 1.4F * limbAmount;
            // Standing still (limbAmount 0) gives swing 0 and straight legs; at full limbAmount
            // the legs reach ±1.4 rad.
            rightHindLeg.xRot = swing;
            leftFrontLeg.xRot = swing;
            leftHindLeg.xRot = -swing;
            rightFrontLeg.xRot = -swing;
            // Uses the same cosine as the legs, so the tail wags in step with the gait and rests
            // when the wolf stands still.
            tail.yRot = Mth.cos(limbSwing * 0.6662F) * 0.5F * limbAmount;
            // Look pitch and yaw are in degrees and are converted to radians; xRot is reset each
            // frame before the bite offset is added.
            head.xRot = pitch * ((float) Math.PI / 180F);
            head.yRot = yaw * ((float) Math.PI / 180F);
            // A bite dips the head forward and back: progress 0.5 gives the deepest dip.
            float bite = entity.attackProgress(partialTick);
            // sin(bite·π) is 0 at progress 0 and 1; for example, progress 0.25 adds about 0.42
            // rad.
            head.xRot += Mth.sin(bite * (float) Math.PI) * 0.6F;
        }

        @Override
        public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay, int tint) {
            // Draws every part, the animated ones and the fixed torso pieces alike.
            root.render(pose, consumer, light, overlay, tint);
        }
    }
}
