// Stand-in for Minecraft's EnderDragonPhaseManager: holds the dragon's current phase and switches it.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonPhaseManager {
    private final EnderDragon dragon;
    private DragonPhaseInstance currentPhase;

    public EnderDragonPhaseManager(EnderDragon dragon) {
        this.dragon = dragon;
        this.currentPhase = EnderDragonPhase.HOVERING.createInstance(dragon);
    }

    /** Ends the current phase and begins a new instance of the given one, unless it is already current. */
    public void setPhase(EnderDragonPhase<?> phase) {
        if (currentPhase != null && currentPhase.getPhase() == phase) {
            return;
        }
        if (currentPhase != null) {
            currentPhase.end();
        }
        currentPhase = phase.createInstance(dragon);
        currentPhase.begin();
    }

    public DragonPhaseInstance getCurrentPhase() {
        return currentPhase;
    }
}
