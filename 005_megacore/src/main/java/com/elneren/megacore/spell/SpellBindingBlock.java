/*
 * Block for the spell binding table that opens the binding menu when used with an empty hand. Only
 * the server opens the menu. The table position goes into the open buffer so the client-side menu,
 * built by the factory in SpellBookContent.MENU, reads back the same position.
 */
package com.elneren.megacore.spell;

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
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SpellBindingBlock extends Block {
	public static final MapCodec<SpellBindingBlock> CODEC = simpleCodec(SpellBindingBlock::new);
	public SpellBindingBlock(Properties properties) { super(properties); }
	@Override protected MapCodec<? extends Block> codec() { return CODEC; }
	@Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Units are sixteenths of a block, so this is a full footprint 13/16 of a block tall.
		return box(0, 0, 0, 16, 13, 16);
	}
	@Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// The server menu gets pos directly, while the client menu is rebuilt from the position
		// written by the last lambda.
		if (player instanceof ServerPlayer serverPlayer) serverPlayer.openMenu(new SimpleMenuProvider(
				(id, inventory, ignored) -> new SpellBindingMenu(id, inventory, pos),
				Component.translatable("block.megacore.spell_binding_table")), buffer -> buffer.writeBlockPos(pos));
		// Returns success on the client, so the arm swings, and consume on the server.
		return InteractionResult.sidedSuccess(level.isClientSide());
	}
}
