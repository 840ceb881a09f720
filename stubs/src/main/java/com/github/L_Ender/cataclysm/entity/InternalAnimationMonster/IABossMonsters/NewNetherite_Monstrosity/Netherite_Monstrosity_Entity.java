// Stand-in for Cataclysm's Netherite_Monstrosity_Entity: only the members this project calls or reads.
package com.github.L_Ender.cataclysm.entity.InternalAnimationMonster.IABossMonsters.NewNetherite_Monstrosity;

import com.github.L_Ender.cataclysm.entity.etc.Animation_Monsters;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Netherite_Monstrosity_Entity extends Animation_Monsters {
    /** The boss's own bar, which megacataclysm binds to the encounter. */
    private final ServerBossEvent bossInfo = new ServerBossEvent(getDisplayName(), BossEvent.BossBarColor.RED,
            BossEvent.BossBarOverlay.PROGRESS);
    /** Whether the Monstrosity has risen from its dormant pose. */
    private boolean awaken;

    public Netherite_Monstrosity_Entity(EntityType<? extends Monster> type, Level level) {
        super(type, level, "monstrosity_music");
    }

    /** Wakes the Monstrosity from its dormant pose (or lays it back). */
    public void setIsAwaken(boolean awaken) {
        this.awaken = awaken;
    }
}
