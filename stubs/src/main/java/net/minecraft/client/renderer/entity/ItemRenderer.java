// Stand-in for Minecraft's ItemRenderer: draws item stacks in a display context (no models are drawn here).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Draws nothing: each renderStatic call with a non-empty stack only raises a counter that
 * rendered() reports, while Minecraft's renders the item's baked model.
 */
public class ItemRenderer {
    private int rendered;

    public void renderStatic(ItemStack stack, ItemDisplayContext displayContext, int packedLight, int packedOverlay,
                             PoseStack poseStack, MultiBufferSource buffer, Level level, int seed) {
        renderStatic(null, stack, displayContext, false, poseStack, buffer, level, packedLight, packedOverlay, seed);
    }

    public void renderStatic(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, boolean leftHand,
                             PoseStack poseStack, MultiBufferSource buffer, Level level, int packedLight,
                             int packedOverlay, int seed) {
        if (!stack.isEmpty()) rendered++;
    }

    /** Stacks drawn so far. */
    public int rendered() {
        return rendered;
    }
}
