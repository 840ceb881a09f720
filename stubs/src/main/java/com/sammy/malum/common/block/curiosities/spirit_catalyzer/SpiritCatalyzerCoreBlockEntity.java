// Stand-in for Malum's SpiritCatalyzerCoreBlockEntity: the catalyzer's fuel slot and remaining burn time.
package com.sammy.malum.common.block.curiosities.spirit_catalyzer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import team.lodestar.lodestone.systems.blockentity.LodestoneBlockEntityInventory;

public class SpiritCatalyzerCoreBlockEntity extends BlockEntity {
    public final LodestoneBlockEntityInventory inventory = new LodestoneBlockEntityInventory(1, 64);
    public int burnTicks;

    public SpiritCatalyzerCoreBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
