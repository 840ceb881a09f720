// Stand-in for Minecraft's DragonDeathPhase: the dragon is dying.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

/**
 * Its server tick is empty here, while Minecraft's steers the dying dragon.
 */
public class DragonDeathPhase extends AbstractDragonPhaseInstance {
    public DragonDeathPhase(EnderDragon dragon) {
        super(dragon);
    }

    @Override
    public boolean isSitting() {
        return true;
    }

    @Override
    public EnderDragonPhase<DragonDeathPhase> getPhase() {
        return EnderDragonPhase.DYING;
    }
}
