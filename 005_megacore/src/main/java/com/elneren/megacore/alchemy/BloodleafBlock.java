/*
 * Defines a four-stage crop whose own item serves as its seed. On farmland a plant of any age
 * survives. On dirt-tagged blocks, moss or mud, only a fully grown plant survives. Every plant
 * needs light of 8 or more, or a view of the sky, and its outline grows with its age.
 */
package com.elneren.megacore.alchemy;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BloodleafBlock extends CropBlock {
    public static final MapCodec<BloodleafBlock> CODEC = simpleCodec(BloodleafBlock::new);
    /**
     * Ages run 0 to 3, matching `getMaxAge` and the four entries of `SHAPES`.
     */
    public static final IntegerProperty AGE = BlockStateProperties.AGE_3;
    /**
     * In pixels, age 0 is 8 wide and 4 tall. Each stage adds 2 to the width and 3 to the height,
     * up to 14 wide and 13 tall at age 3.
     */
    private static final VoxelShape[] SHAPES = {
        Shapes.box(.25, 0, .25, .75, .25, .75),
        Shapes.box(.1875, 0, .1875, .8125, .4375, .8125),
        Shapes.box(.125, 0, .125, .875, .625, .875),
        Shapes.box(.0625, 0, .0625, .9375, .8125, .9375)
    };

    public BloodleafBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(AGE, 0));
    }

    @Override public MapCodec<? extends CropBlock> codec() { return CODEC; }
    @Override protected Item getBaseSeedId() { return AlchemyContent.BLOODLEAF_ITEM.get(); }
    @Override public IntegerProperty getAgeProperty() { return AGE; }
    @Override public int getMaxAge() { return 3; }

    @Override
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
        // Beyond what the parent crop accepts, dirt-tagged blocks, moss and mud are allowed.
        return super.mayPlaceOn(state, level, pos)
            || state.is(BlockTags.DIRT)
            || state.is(Blocks.MOSS_BLOCK)
            || state.is(Blocks.MUD);
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Both conditions must fail to kill the plant: light 7 under a roof fails, while any spot
        // under open sky passes.
        if (level.getRawBrightness(pos, 0) < 8 && !level.canSeeSky(pos)) return false;
        BlockState ground = level.getBlockState(pos.below());
        if (ground.is(Blocks.FARMLAND)) return true;
        // Outside farmland only fully grown plants (e.g. wild patches) survive
        return getAge(state) == getMaxAge()
            && (ground.is(BlockTags.DIRT) || ground.is(Blocks.MOSS_BLOCK) || ground.is(Blocks.MUD));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The age indexes `SHAPES` directly, so age and array length must stay in step.
        return SHAPES[getAge(state)];
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(AGE); }
}
