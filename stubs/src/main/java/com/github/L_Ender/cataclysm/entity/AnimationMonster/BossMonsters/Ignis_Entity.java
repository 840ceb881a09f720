// Stand-in for Cataclysm's Ignis_Entity: only the members this project calls or reads.
package com.github.L_Ender.cataclysm.entity.AnimationMonster.BossMonsters;

import com.github.L_Ender.cataclysm.entity.etc.Animation_Monsters;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Ignis_Entity extends Animation_Monsters {
    /** The boss's own bar, which megacataclysm binds to the encounter. */
    private final ServerBossEvent bossInfo = new ServerBossEvent(getDisplayName(), BossEvent.BossBarColor.YELLOW,
            BossEvent.BossBarOverlay.PROGRESS);

    public Ignis_Entity(EntityType<? extends Monster> type, Level level) {
        super(type, level, "ignis_music_1");
    }
}
