// Stand-in for Lootr's DataToCopy: loader-specific block entity data carried over to the replacement.
package noobanidus.mods.lootr.common.api;

import net.minecraft.nbt.CompoundTag;

public record DataToCopy(CompoundTag data) {
    public static final DataToCopy EMPTY = new DataToCopy(new CompoundTag());
}
