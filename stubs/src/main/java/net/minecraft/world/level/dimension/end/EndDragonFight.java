// Stand-in for Minecraft's EndDragonFight: the dragon of the end and its boss bar.
package net.minecraft.world.level.dimension.end;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EndDragonFight {
    private final ServerBossEvent dragonEvent = new ServerBossEvent(Component.translatable("entity.minecraft.ender_dragon"),
            BossEvent.BossBarColor.PINK, BossEvent.BossBarOverlay.PROGRESS);
    private UUID dragonUUID;

    /** Follows the fight's dragon: the bar shows its health. */
    public void updateDragon(EnderDragon dragon) {
        if (!dragon.getUUID().equals(dragonUUID)) return;
        dragonEvent.setProgress(dragon.getHealth() / dragon.getMaxHealth());
    }

    public void setDragonKilled(EnderDragon dragon) {
        if (!dragon.getUUID().equals(dragonUUID)) return;
        dragonEvent.setProgress(0.0F);
        dragonEvent.setVisible(false);
    }
}
