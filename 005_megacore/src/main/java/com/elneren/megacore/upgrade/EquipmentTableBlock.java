/*
 * Equipment table block: a tabletop on four legs that opens the upgrade menu for its own position
 * on the server when used with an empty hand.
 */
package com.elneren.megacore.upgrade;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class EquipmentTableBlock extends Block {
    public static final MapCodec<EquipmentTableBlock> CODEC = simpleCodec(EquipmentTableBlock::new);

    /**
     * The top slab spans y 11 to 15 over the full block, and four 3 by 3 pixel legs stand in the
     * corners from the floor up to the slab.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            box(0, 11, 0, 16, 15, 16),
            box(1, 0, 1, 4, 11, 4), box(12, 0, 1, 15, 11, 4),
            box(1, 0, 12, 4, 11, 15), box(12, 0, 12, 15, 11, 15)
    );

    public EquipmentTableBlock(Properties properties) { super(properties); }

    @Override protected MapCodec<? extends Block> codec() { return CODEC; }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return SHAPE; }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server opens the menu. The position it writes to the buffer is read back by
        // EquipmentTableMenu.fromNetwork to build the client copy.
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (id, inventory, ignored) -> new EquipmentTableMenu(id, inventory, pos),
                    Component.translatable("block.megacore.equipment_table")
            ), buffer -> buffer.writeBlockPos(pos));
        }
        // Returns success on the client, so the hand swing is shown there, and consume on the
        // server.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
