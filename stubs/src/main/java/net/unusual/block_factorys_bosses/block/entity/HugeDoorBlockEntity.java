// Stand-in for Block Factory's Bosses' HugeDoorBlockEntity: the moving huge door, which opens a set time after its key.
package net.unusual.block_factorys_bosses.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.unusual.block_factorys_bosses.block.HugeDoorBlock;
import net.unusual.block_factorys_bosses.init.BossesRiseBlocks;

public class HugeDoorBlockEntity extends BlockEntity {
    /** Ticks from the key to the open door (5 s). */
    public static final int OPENING_TICKS = 100;
    private int openingTicks;

    public HugeDoorBlockEntity(BlockPos pos, BlockState state) {
        super(BossesRiseBlocks.HUGE_DOOR_ENTITY, pos, state);
    }

    /** A moving door counts its ticks and then stands open. */
    public void tick(Level level, BlockPos pos, BlockState state) {
        if (!state.getValue(HugeDoorBlock.MOVING) || ++openingTicks < OPENING_TICKS) return;
        level.setBlock(pos, state.setValue(HugeDoorBlock.MOVING, false).setValue(HugeDoorBlock.OPEN, true), Block.UPDATE_ALL);
        setChanged();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        openingTicks = tag.getInt("OpeningTicks");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("OpeningTicks", openingTicks);
    }
}
