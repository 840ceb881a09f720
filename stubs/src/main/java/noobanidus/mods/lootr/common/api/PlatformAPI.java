// Stand-in for Lootr's PlatformAPI: copying loader data across a container replacement.
package noobanidus.mods.lootr.common.api;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class PlatformAPI {
    private PlatformAPI() {
    }

    /** The loader's persistent data of the block entity, copied. */
    public static DataToCopy copySpecificData(BlockEntity blockEntity) {
        return new DataToCopy(blockEntity.getPersistentData().copy());
    }

    public static void restoreSpecificData(DataToCopy data, BlockEntity blockEntity) {
        if (blockEntity != null) blockEntity.getPersistentData().merge(data.data());
    }

    public static boolean shouldDoInitialSave() {
        return false;
    }
}
