package com.elneren.megacore.travel;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A small cluster of loose stones lying on natural ground. It has no collision, breaks by hand into
 * one flint, and a natural cluster grows back after SurfacePebbleRenewal.RENEWAL_TICKS.
 */
public final class SurfacePebblesBlock extends Block {
    public static final MapCodec<SurfacePebblesBlock> CODEC = simpleCodec(SurfacePebblesBlock::new);
    /** A flat 12x2x12 pixel target, so the cluster can be selected and hit. */
    private static final VoxelShape SHAPE = Shapes.box(.125, 0, .125, .875, .125, .875);

    public SurfacePebblesBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** Only natural ground carries pebbles: soil, sand, stone, gravel and snow, never paths or builds. */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockState ground = level.getBlockState(pos.below());
        return ground.is(BlockTags.DIRT) || ground.is(BlockTags.SAND) || ground.is(BlockTags.BASE_STONE_OVERWORLD)
                || ground.is(Blocks.GRAVEL) || ground.is(Blocks.SNOW_BLOCK);
    }

    /** Losing its ground removes the cluster, as for plants. */
    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return direction == Direction.DOWN && !canSurvive(state, level, pos)
                ? Blocks.AIR.defaultBlockState()
                : super.updateShape(state, direction, neighbor, level, pos, neighborPos);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    /**
     * Runs only after a non-creative player really removed the block, so a cancelled break or a
     * creative break yields nothing. It drops exactly one flint and starts the renewal timer of a
     * natural source (a placed cluster has none).
     */
    @Override
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state,
                              BlockEntity blockEntity, ItemStack tool) {
        if (level instanceof ServerLevel server) {
            Block.popResource(level, pos, new ItemStack(Items.FLINT));
            SurfacePebbleRenewal.removed(server, pos);
        }
    }
}
