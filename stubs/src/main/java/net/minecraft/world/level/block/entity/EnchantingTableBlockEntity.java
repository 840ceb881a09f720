// Stand-in for Minecraft's EnchantingTableBlockEntity: the enchanting table's block entity, named for its menu.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

public class EnchantingTableBlockEntity extends BlockEntity {
    public EnchantingTableBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.ENCHANTING_TABLE, pos, state);
    }

    public Component getDisplayName() {
        return Component.translatable("container.enchant");
    }
}
