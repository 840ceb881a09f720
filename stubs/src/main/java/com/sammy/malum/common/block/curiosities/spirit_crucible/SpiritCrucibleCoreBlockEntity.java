// Stand-in for Malum's SpiritCrucibleCoreBlockEntity: the crucible's inventories, recipe and progress.
package com.sammy.malum.common.block.curiosities.spirit_crucible;

import com.sammy.malum.common.recipe.SpiritFocusingRecipe;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import team.lodestar.lodestone.systems.blockentity.LodestoneBlockEntityInventory;

public class SpiritCrucibleCoreBlockEntity extends BlockEntity {
    public final LodestoneBlockEntityInventory inventory = new LodestoneBlockEntityInventory(1, 1);
    public final LodestoneBlockEntityInventory spiritInventory = new LodestoneBlockEntityInventory(4, 64);
    public SpiritFocusingRecipe recipe;
    public boolean isCrafting;
    public float progress;

    public SpiritCrucibleCoreBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Where the impetus floats, above the crucible (the same at any partial tick here). */
    public Vec3 getItemPos(float partialTicks) {
        return getBlockPos().getCenter().add(0.0, 1.6, 0.0);
    }
}
