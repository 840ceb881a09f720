// Stand-in for Kings & Monsters' OgreGrunt: only the members this project calls.
package com.kingsandmonsters.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class OgreGrunt extends Monster {
    @Nullable
    private BlockPos outpost;
    private boolean outpostResident;

    public OgreGrunt(EntityType<? extends OgreGrunt> type, Level level) {
        super(type, level);
    }

    public void assignOutpostResident(BlockPos outpost, boolean resident) {
        this.outpost = outpost.immutable();
        this.outpostResident = resident;
    }

    public boolean isOutpostResident() { return outpostResident; }
}
