// Stand-in for Cataclysm's Ancient_Remnant_Entity: only the members this project calls or reads.
package com.github.L_Ender.cataclysm.entity.InternalAnimationMonster.IABossMonsters.Ancient_Remnant;

import com.github.L_Ender.cataclysm.entity.etc.Animation_Monsters;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Ancient_Remnant_Entity extends Animation_Monsters {
    /** The boss's own bar, which megacataclysm binds to the encounter. */
    private final ServerBossEvent bossEvent = new ServerBossEvent(getDisplayName(), BossEvent.BossBarColor.YELLOW,
            BossEvent.BossBarOverlay.PROGRESS);
    private boolean necklace;

    public Ancient_Remnant_Entity(EntityType<? extends Monster> type, Level level) {
        super(type, level, "remnant_music");
    }

    /** Whether the desert necklace has been offered to the Remnant. */
    public boolean getNecklace() {
        return necklace;
    }

    public void setNecklace(boolean necklace) {
        this.necklace = necklace;
    }

    /** The Remnant sleeps until it has its necklace. */
    public boolean isSleep() {
        return !necklace;
    }
}
