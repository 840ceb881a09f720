// Stand-in for Kings & Monsters' OgreLord: only the members this project reads.
package com.kingsandmonsters.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class OgreLord extends Monster {
    private final List<BlockPos> royalTrialPositions = new ArrayList<>();
    private int completedRoyalTrialsMask;
    private boolean fortEncounterActive;

    public OgreLord(EntityType<? extends OgreLord> type, Level level) {
        super(type, level);
    }

    public boolean isFortEncounterActive() { return fortEncounterActive; }
}
