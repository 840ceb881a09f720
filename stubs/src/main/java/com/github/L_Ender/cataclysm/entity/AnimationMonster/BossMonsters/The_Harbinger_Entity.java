// Stand-in for Cataclysm's The_Harbinger_Entity: only the members this project calls or reads.
package com.github.L_Ender.cataclysm.entity.AnimationMonster.BossMonsters;

import com.github.L_Ender.cataclysm.entity.etc.Animation_Monsters;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class The_Harbinger_Entity extends Animation_Monsters {
    /** The boss's own bar, which megacataclysm binds to the encounter. */
    private final ServerBossEvent bossEvent = new ServerBossEvent(getDisplayName(), BossEvent.BossBarColor.RED,
            BossEvent.BossBarOverlay.PROGRESS);
    private boolean act;

    public The_Harbinger_Entity(EntityType<? extends Monster> type, Level level) {
        super(type, level, "harbinger_music");
    }

    /** Whether the Harbinger has been activated (it stands idle until then). */
    public boolean getIsAct() {
        return act;
    }

    public void setIsAct(boolean act) {
        this.act = act;
    }
}
