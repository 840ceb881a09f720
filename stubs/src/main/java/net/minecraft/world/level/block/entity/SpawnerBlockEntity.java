// Stand-in for Minecraft's SpawnerBlockEntity: keeps the spawner's saved data (SpawnData, SpawnCount, ...) as loaded.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnerBlockEntity extends BlockEntity {
    private CompoundTag spawner = new CompoundTag();

    public SpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.MOB_SPAWNER, pos, state);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Keeps the raw tag, minus the listed keys, and never spawns; Minecraft parses it into a
        // ticking BaseSpawner.
        spawner = new CompoundTag();
        for (String key : tag.getAllKeys()) {
            if (!key.equals("id") && !key.equals("NeoForgeData") && !key.equals("x") && !key.equals("y") && !key.equals("z")) spawner.put(key, tag.get(key).copy());
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        for (String key : spawner.getAllKeys()) tag.put(key, spawner.get(key).copy());
    }
}
