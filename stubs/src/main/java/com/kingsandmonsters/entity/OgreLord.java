// Stand-in for Kings & Monsters' OgreLord: the fort's lord with his three royal trials, only the members this project reads.
package com.kingsandmonsters.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Plain stand-in rule: on his first tick the lord marks three trial grounds on the surface 8 blocks to his west, north
 * and east; a player who stands on a ground completes its trial (one bit of the mask each, in that order), and once all
 * three are done his fort encounter is active.
 */
public class OgreLord extends Monster {
    private static final int TRIAL_DISTANCE = 8;
    private final List<BlockPos> royalTrialPositions = new ArrayList<>();
    private int completedRoyalTrialsMask;
    private boolean fortEncounterActive;

    public OgreLord(EntityType<? extends OgreLord> type, Level level) {
        super(type, level);
    }

    public boolean isFortEncounterActive() { return fortEncounterActive; }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (royalTrialPositions.isEmpty()) {
            for (BlockPos ground : List.of(blockPosition().offset(-TRIAL_DISTANCE, 0, 0),
                    blockPosition().offset(0, 0, -TRIAL_DISTANCE), blockPosition().offset(TRIAL_DISTANCE, 0, 0))) {
                royalTrialPositions.add(level().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, ground).below());
            }
        }
        for (int trial = 0; trial < royalTrialPositions.size(); trial++) {
            BlockPos above = royalTrialPositions.get(trial).above();
            if (level().players().stream().anyMatch(player -> player.isAlive() && player.blockPosition().distSqr(above) <= 2)) {
                completedRoyalTrialsMask |= 1 << trial;
            }
        }
        fortEncounterActive = completedRoyalTrialsMask == 0b111;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putLongArray("RoyalTrialPositions", royalTrialPositions.stream().map(BlockPos::asLong).toList());
        tag.putInt("CompletedRoyalTrials", completedRoyalTrialsMask);
        tag.putBoolean("FortEncounterActive", fortEncounterActive);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        royalTrialPositions.clear();
        for (long packed : tag.getLongArray("RoyalTrialPositions")) royalTrialPositions.add(BlockPos.of(packed));
        completedRoyalTrialsMask = tag.getInt("CompletedRoyalTrials");
        fortEncounterActive = tag.getBoolean("FortEncounterActive");
    }
}
