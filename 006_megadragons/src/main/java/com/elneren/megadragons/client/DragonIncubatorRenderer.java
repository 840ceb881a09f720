/*
 * Draws the incubator's displayed egg as a floating item above the block, using the block entity's
 * egg and insertion-tick values. It adds an insertion offset, a small bob and a slow spin to the
 * pose, and widens the render box so the raised egg is not culled.
 */
package com.elneren.megadragons.client;

import com.elneren.megadragons.content.DragonIncubatorBlockEntity;
import com.elneren.megadragons.content.DragonIncubatorVisualPolicy;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

public final class DragonIncubatorRenderer implements BlockEntityRenderer<DragonIncubatorBlockEntity> {
  private final ItemRenderer itemRenderer;

  public DragonIncubatorRenderer(BlockEntityRendererProvider.Context context) {
    itemRenderer = context.getItemRenderer();
  }

  @Override
  public void render(
      DragonIncubatorBlockEntity incubator,
      float partialTick,
      PoseStack poseStack,
      MultiBufferSource buffer,
      int packedLight,
      int packedOverlay
  ) {
    ItemStack egg = incubator.displayedEgg();
    // Nothing is drawn without an egg, and nothing without a level, because game time comes from
    // the level.
    if (egg.isEmpty() || incubator.getLevel() == null) {
      return;
    }
    // Game time plus the partial tick gives a smooth clock between ticks for both the bob and the
    // spin.
    float time = incubator.getLevel().getGameTime() + partialTick;
    float insertOffset =
        DragonIncubatorVisualPolicy.insertionOffset(incubator.clientInsertionTicks(), partialTick);
    // The bob peaks at ±0.018 blocks, with a period of 2π/0.12, about 52 ticks.
    float bob = Mth.sin(time * 0.12F) * 0.018F;
    poseStack.pushPose();
    poseStack.translate(0.5F, 0.92F + insertOffset + bob, 0.5F);
    // The egg turns 1.2 degrees per tick, so one full turn takes 300 ticks.
    poseStack.mulPose(Axis.YP.rotationDegrees(time * 1.2F));
    poseStack.scale(0.62F, 0.62F, 0.62F);
    itemRenderer.renderStatic(
        egg,
        ItemDisplayContext.FIXED,
        packedLight,
        packedOverlay,
        poseStack,
        buffer,
        incubator.getLevel(),
        (int) incubator.getBlockPos().asLong()
    );
    poseStack.popPose();
  }

  @Override
  public AABB getRenderBoundingBox(DragonIncubatorBlockEntity incubator) {
    // The box grows one block upward so the egg, which sits near the block's top, stays in view.
    return new AABB(incubator.getBlockPos()).expandTowards(0.0D, 1.0D, 0.0D);
  }
}
