// Stand-in for Minecraft's BlockEntityType: a factory and the blocks it is valid for.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<FurnaceBlockEntity> FURNACE = register("furnace",
            new BlockEntityType<>(FurnaceBlockEntity::new, Set.of(net.minecraft.world.level.block.Blocks.FURNACE)));
    public static final BlockEntityType<BlastFurnaceBlockEntity> BLAST_FURNACE = register("blast_furnace",
            new BlockEntityType<>(BlastFurnaceBlockEntity::new, Set.of(net.minecraft.world.level.block.Blocks.BLAST_FURNACE)));
    public static final BlockEntityType<SmokerBlockEntity> SMOKER = register("smoker",
            new BlockEntityType<>(SmokerBlockEntity::new, Set.of(net.minecraft.world.level.block.Blocks.SMOKER)));
    public static final BlockEntityType<ChestBlockEntity> CHEST = register("chest",
            new BlockEntityType<>(ChestBlockEntity::new, Set.of(net.minecraft.world.level.block.Blocks.CHEST)));

    public static final BlockEntityType<EnchantingTableBlockEntity> ENCHANTING_TABLE = register("enchanting_table",
            new BlockEntityType<>(EnchantingTableBlockEntity::new, Set.of(net.minecraft.world.level.block.Blocks.ENCHANTING_TABLE)));
    public static final BlockEntityType<SpawnerBlockEntity> MOB_SPAWNER = register("mob_spawner",
            new BlockEntityType<>(SpawnerBlockEntity::new, Set.of(net.minecraft.world.level.block.Blocks.SPAWNER)));
    public static final BlockEntityType<TrialSpawnerBlockEntity> TRIAL_SPAWNER = register("trial_spawner",
            new BlockEntityType<>(TrialSpawnerBlockEntity::new, Set.of(net.minecraft.world.level.block.Blocks.TRIAL_SPAWNER)));

    public static final BlockEntityType<LecternBlockEntity> LECTERN = register("lectern",
            new BlockEntityType<>(LecternBlockEntity::new, Set.of(net.minecraft.world.level.block.Blocks.LECTERN)));
    /**
     * No valid blocks, while vanilla ties this type to the decorated pot block, so isValid is
     * false for every state.
     */
    public static final BlockEntityType<DecoratedPotBlockEntity> DECORATED_POT = register("decorated_pot",
            new BlockEntityType<>(DecoratedPotBlockEntity::new, Set.of()));
    /**
     * Vanilla also lists suspicious sand as a valid block for this type.
     */
    public static final BlockEntityType<BrushableBlockEntity> BRUSHABLE_BLOCK = register("brushable_block",
            new BlockEntityType<>(BrushableBlockEntity::new, Set.of(net.minecraft.world.level.block.Blocks.SUSPICIOUS_GRAVEL)));

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = Set.copyOf(validBlocks);
    }

    @Nullable
    public T create(BlockPos pos, BlockState state) { return factory.create(pos, state); }

    public boolean isValid(BlockState state) { return validBlocks.contains(state.getBlock()); }

    public Set<Block> getValidBlocks() { return validBlocks; }

    @Nullable
    @SuppressWarnings("unchecked")
    public T getBlockEntity(net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        return be != null && be.getType() == this ? (T) be : null;
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String name, BlockEntityType<T> type) {
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE,
                net.minecraft.resources.ResourceLocation.withDefaultNamespace(name), type);
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<? extends T> factory, Block... validBlocks) {
            // Set.of throws on a duplicated block, where vanilla's builder accepts duplicates.
            return new Builder<>(factory, Set.of(validBlocks));
        }

        /**
         * The data fixer type is ignored, while vanilla keeps it on the built type.
         */
        public BlockEntityType<T> build(@Nullable Object dataFixerType) { return new BlockEntityType<>(factory, validBlocks); }
    }
}
