/*
 * Entity renderer for the root field. It draws 18 copies of a standalone baked model, spread over
 * a disc of radius 3.5 on a golden-angle spiral. Each copy rises from below ground and later sinks
 * back as growth(age) moves between 0 and 1, with small per-root delays. Quads from every side,
 * plus those with no side, are written straight into the cutout block sheet buffer. A fixed random
 * seed keeps the quad selection stable between frames.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.skills.RootFieldEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;

public final class RootFieldRenderer extends EntityRenderer<RootFieldEntity> {
    public static final ModelResourceLocation MODEL = new ModelResourceLocation(
            ResourceLocation.parse("archers:spell_effect/entangling_roots"), "standalone");

    public RootFieldRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    public ResourceLocation getTextureLocation(RootFieldEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }

    /**
     * Ramps up over the first 10 ticks and fades over the 12 ticks before 160. Age 5 gives 0.5,
     * age 154 gives 0.5, and 160 or more gives 0.
     */
    public static float growth(float age) {
        return Math.clamp(Math.min(age / 10.0F, (160.0F - age) / 12.0F), 0.0F, 1.0F);
    }

    public void render(RootFieldEntity entity, float yaw, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int light) {
        BakedModel model = Minecraft.getInstance().getModelManager().getModel(MODEL);
        VertexConsumer out = buffers.getBuffer(Sheets.cutoutBlockSheet());
        RandomSource random = RandomSource.create(42L);
        // Adding partialTick gives smooth motion between ticks.
        float age = entity.visualAge() + partialTick;
        for (int i = 0; i < 18; i++) {
            // Golden-angle spiral spreads the roots evenly over the disc.
            double angle = i * 2.399963229728653D;
            // The square-root spacing gives equal area per root, from about 0.58 for i 0 to about
            // 3.45 for i 17.
            double radius = 3.5D * Math.sqrt((i + 0.5D) / 18.0D);
            // Subtracting i % 4 delays roots by 0 to 3 ticks, so they do not all emerge together.
            float growth = growth(age - i % 4);
            pose.pushPose();
            // At growth 0 a root sits 0.8 below the entity origin, and at growth 1 it sits level
            // with it.
            pose.translate(Math.cos(angle) * radius, -0.8F * (1.0F - growth),
                    Math.sin(angle) * radius);
            pose.mulPose(Axis.YP.rotation((float) angle));
            // Applied after the yaw, so the model's 0-to-1 block space is centred on the root
            // position.
            pose.translate(-0.5D, 0.0D, -0.5D);
            // The loop runs one pass past the last direction; that extra pass queries the quads
            // with a null side.
            for (int face = 0; face <= Direction.values().length; face++) {
                // Reseeding before each pass gives every getQuads call the same random sequence.
                random.setSeed(42L);
                Direction side = face == Direction.values().length
                        ? null : Direction.values()[face];
                for (BakedQuad quad : model.getQuads(null, side, random)) {
                    out.putBulkData(pose.last(), quad, 1.0F, 1.0F, 1.0F, 1.0F,
                            light, OverlayTexture.NO_OVERLAY);
                }
            }
            pose.popPose();
        }
        super.render(entity, yaw, partialTick, pose, buffers, light);
    }
}
