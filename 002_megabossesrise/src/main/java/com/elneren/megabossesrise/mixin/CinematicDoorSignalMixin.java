/*
 * Gives the huge door block entity an onLoad override. After the inherited load logic runs, it
 * reports a door that loads while moving and not open to CinematicScenes.door.
 */
package com.elneren.megabossesrise.mixin;

import com.elneren.megabossesrise.CinematicScenes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.unusual.block_factorys_bosses.block.HugeDoorBlock;

import org.spongepowered.asm.mixin.Mixin;

/** Keep the source block-entity signal intact while adding the authored cinematic cause. */
@Mixin(targets = "net.unusual.block_factorys_bosses.block.entity.HugeDoorBlockEntity", remap = false)
abstract class CinematicDoorSignalMixin extends BlockEntity {
    protected CinematicDoorSignalMixin(BlockEntityType<?> type, BlockPos pos,
        BlockState state) {
        // Extending BlockEntity lets the mixin call super.onLoad and getBlockState; this
        // constructor exists only to satisfy that superclass.
        super(type, pos, state);
    }

    @Override
    public void onLoad() {
        // The inherited onLoad runs first, so the block entity's normal load behavior is kept
        // before the cinematic signal.
        super.onLoad();
        BlockState state = getBlockState();
        // Only MOVING true with OPEN false signals; a door that is open, or not moving, loads
        // without a cinematic call.
        if (state.getValue(HugeDoorBlock.MOVING) && !state.getValue(HugeDoorBlock.OPEN)) {
            CinematicScenes.door(this);
        }
    }
}
