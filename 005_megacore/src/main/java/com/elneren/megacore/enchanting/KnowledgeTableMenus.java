/*
 * Builds a MenuProvider for an enchanting table position, or returns null when no
 * EnchantingTableBlockEntity is there. createMenu checks the block again, syncs the player's
 * knowledge, and records table use for the tutorial before it builds the menu. writeClientSideData
 * sends the position that KnowledgeTableMenu.fromNetwork reads back on the client.
 */
package com.elneren.megacore.enchanting;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.EnchantingTableBlockEntity;

import org.jetbrains.annotations.Nullable;

public final class KnowledgeTableMenus {
	private KnowledgeTableMenus() {
	}

	@Nullable
	public static MenuProvider provider(Level level, BlockPos pos) {
		if (!(level.getBlockEntity(pos) instanceof EnchantingTableBlockEntity table)) return null;
		BlockPos position = pos.immutable();
		return new MenuProvider() {
			@Override
			public Component getDisplayName() {
				return table.getDisplayName();
			}

			@Override
			public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
				// Returns null if the block changed since the provider was created.
				if (!level.getBlockState(position).is(Blocks.ENCHANTING_TABLE)) return null;
				if (player instanceof ServerPlayer server) {
					EnchantmentKnowledge.sync(server);
					EnchantmentTutorial.usedTable(server);
				}
				return new KnowledgeTableMenu(id, inventory, position);
			}

			@Override
			public void writeClientSideData(AbstractContainerMenu menu, RegistryFriendlyByteBuf buffer) {
				buffer.writeBlockPos(position);
			}
		};
	}
}
