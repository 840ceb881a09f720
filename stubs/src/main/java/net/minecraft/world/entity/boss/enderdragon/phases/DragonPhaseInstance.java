// Stand-in for Minecraft's DragonPhaseInstance: the behaviour of one ender dragon phase.
package net.minecraft.world.entity.boss.enderdragon.phases;

import javax.annotation.Nullable;
import net.minecraft.world.phys.Vec3;

public interface DragonPhaseInstance {
    boolean isSitting();

    void doServerTick();

    void begin();

    void end();

    float getFlySpeed();

    /** Damage the dragon took while in this phase. */
    void impact(float amount);

    @Nullable
    Vec3 getFlyTargetLocation();

    EnderDragonPhase<? extends DragonPhaseInstance> getPhase();
}
