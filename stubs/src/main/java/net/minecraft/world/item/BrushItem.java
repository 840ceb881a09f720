// Stand-in for Minecraft's BrushItem: held in use on a block, it brushes the suspicious block the player looks at.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BrushableBlockEntity;
import net.minecraft.world.phys.BlockHitResult;

public class BrushItem extends Item {
    /** Ticks between two strokes of the brush. */
    private static final int STROKE_TICKS = 10;
    /** How far a player reaches a block. */
    private static final double REACH = 4.5D;

    public BrushItem(Item.Properties properties) {
        super(properties);
    }

    /** Using the brush on a block starts holding it in use. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null) return InteractionResult.PASS;
        player.startUsingItem(context.getHand());
        return InteractionResult.CONSUME;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 200; }

    /** Every stroke brushes the suspicious block in reach that the player looks at; uncovering it wears the brush. */
    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
        if (level.isClientSide || !(entity instanceof Player player) || (getUseDuration(stack, entity) - remainingUseDuration) % STROKE_TICKS != 0) return;
        if (player.pick(REACH, 1.0F, false) instanceof BlockHitResult hit
                && level.getBlockEntity(hit.getBlockPos()) instanceof BrushableBlockEntity brushable
                && brushable.brush(hit.getDirection())) {
            stack.hurtAndBreak(1, player, player.getUsedItemHand() == net.minecraft.world.InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        }
    }
}
