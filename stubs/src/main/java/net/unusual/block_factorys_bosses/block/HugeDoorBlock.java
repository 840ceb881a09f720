// Stand-in for Block Factory's Bosses' HugeDoorBlock: a locked door that a key item sets opening.
package net.unusual.block_factorys_bosses.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.unusual.block_factorys_bosses.block.entity.HugeDoorBlockEntity;

public class HugeDoorBlock extends Block implements EntityBlock {
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final BooleanProperty MOVING = BooleanProperty.create("moving");

    public HugeDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(OPEN, false).setValue(MOVING, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(OPEN, MOVING);
    }

    public boolean isValidKeyItem(ItemStack stack) {
        return !stack.isEmpty() && stack.is(net.unusual.block_factorys_bosses.init.BossesRiseBlocks.HUGE_DOOR_KEY);
    }

    /** A key on a closed, still door is used up and sets the door opening. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hitResult) {
        if (!isValidKeyItem(stack) || state.getValue(OPEN) || state.getValue(MOVING))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide) {
            stack.shrink(1);
            level.setBlock(pos, state.setValue(MOVING, true), Block.UPDATE_ALL);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    /** A locked door has no block entity; the key's use makes the one that plays and times the opening. */
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(MOVING) || state.getValue(OPEN) ? new HugeDoorBlockEntity(pos, state) : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide ? null : (l, pos, s, door) -> ((HugeDoorBlockEntity) door).tick(l, pos, s);
    }
}
