// Stand-in for Kings & Monsters' OgreMerchant: a trading ogre; only the members this project reaches.
package com.kingsandmonsters.entity;

import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.level.Level;

public class OgreMerchant extends AbstractVillager {
    /** Set through this project's accessor. */
    private boolean naturalEncounter;

    public OgreMerchant(EntityType<? extends OgreMerchant> type, Level level) {
        super(type, level);
    }

    /** The host's own stock is its data; the stand-in brings none. */
    @Override
    protected void updateTrades() {
    }

    @Nullable
    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob otherParent) { return null; }
}
