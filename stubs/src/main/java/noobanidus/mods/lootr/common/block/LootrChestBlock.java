// Stand-in for Lootr's chest block: a chest whose block entity keeps a per-player loot record; using it opens the player's own inventory.
package noobanidus.mods.lootr.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import noobanidus.mods.lootr.common.block.entity.LootrChestBlockEntity;

public class LootrChestBlock extends ChestBlock {
    public LootrChestBlock(Properties properties) {
        super(properties);
    }

    /** Opens the player's own inventory of this chest. */
    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state, net.minecraft.world.level.Level level, BlockPos pos,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        if (level.isClientSide) return net.minecraft.world.InteractionResult.SUCCESS;
        if (level.getBlockEntity(pos) instanceof LootrChestBlockEntity chest) {
            player.openMenu(new net.minecraft.world.SimpleMenuProvider((id, inventory, opener) ->
                    net.minecraft.world.inventory.ChestMenu.threeRows(id, inventory, chest.inventoryFor(opener)), chest.getDisplayName()));
        }
        return net.minecraft.world.InteractionResult.CONSUME;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LootrChestBlockEntity(pos, state);
    }
}
