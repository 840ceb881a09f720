// Stand-in for Malum's void conduit block: the weeping well's core, holding a VoidConduitBlockEntity.
package com.sammy.malum.common.block.curiosities.weeping_well;

import com.mojang.serialization.MapCodec;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class VoidConduitBlock extends BaseEntityBlock {
    public static final MapCodec<VoidConduitBlock> CODEC = simpleCodec(VoidConduitBlock::new);
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("malum", "void_conduit");

    public VoidConduitBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** malum:void_conduit, registered with its block entity type the first time it is asked for. */
    public static synchronized Block block() {
        // Unlike Malum, which registers the conduit through a deferred block registry during mod
        // loading, this stub writes the block and its block entity type straight into the built-in
        // registries on first use.
        if (BuiltInRegistries.BLOCK.containsKey(ID)) return BuiltInRegistries.BLOCK.get(ID);
        Block block = Registry.register(BuiltInRegistries.BLOCK, ID, new VoidConduitBlock(BlockBehaviour.Properties.of().strength(-1.0F)));
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ID, new BlockEntityType<>(VoidConduitBlock::create, Set.of(block)));
        return block;
    }

    private static VoidConduitBlockEntity create(BlockPos pos, BlockState state) {
        return new VoidConduitBlockEntity(BuiltInRegistries.BLOCK_ENTITY_TYPE.get(ID), pos, state);
    }

    @Override
    protected MapCodec<? extends VoidConduitBlock> codec() { return CODEC; }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return create(pos, state); }
}
