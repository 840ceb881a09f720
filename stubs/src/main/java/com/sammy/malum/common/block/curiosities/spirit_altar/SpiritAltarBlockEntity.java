// Stand-in for Malum's SpiritAltarBlockEntity: the altar's inventories, chosen recipe and crafting progress.
package com.sammy.malum.common.block.curiosities.spirit_altar;

import com.sammy.malum.common.recipe.SpiritInfusionRecipe;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import team.lodestar.lodestone.systems.blockentity.LodestoneBlockEntityInventory;

public class SpiritAltarBlockEntity extends BlockEntity {
    public final LodestoneBlockEntityInventory inventory = new LodestoneBlockEntityInventory(1, 64);
    public final LodestoneBlockEntityInventory extrasInventory = new LodestoneBlockEntityInventory(8, 1);
    public final LodestoneBlockEntityInventory spiritInventory = new LodestoneBlockEntityInventory(8, 64);
    public SpiritInfusionRecipe recipe;
    public boolean isCrafting;
    public int progress;
    public float speed = 1.0F;

    public SpiritAltarBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Where the held item floats: above the altar. */
    public Vec3 getItemPos() {
        return getBlockPos().getCenter().add(0.0, 0.75, 0.0);
    }
}
