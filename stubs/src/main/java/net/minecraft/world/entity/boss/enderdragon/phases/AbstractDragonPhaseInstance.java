// Stand-in for Minecraft's AbstractDragonPhaseInstance: a phase bound to its dragon, doing nothing by default.
package net.minecraft.world.entity.boss.enderdragon.phases;

import javax.annotation.Nullable;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;

/**
 * Default phase hooks: empty tick and callbacks, not sitting, fly speed 0.6, no fly target.
 */
public abstract class AbstractDragonPhaseInstance implements DragonPhaseInstance {
    protected final EnderDragon dragon;

    protected AbstractDragonPhaseInstance(EnderDragon dragon) {
        this.dragon = dragon;
    }

    @Override
    public boolean isSitting() {
        return false;
    }

    @Override
    public void doServerTick() {
    }

    @Override
    public void begin() {
    }

    @Override
    public void end() {
    }

    @Override
    public float getFlySpeed() {
        return 0.6F;
    }

    @Override
    public void impact(float amount) {
    }

    @Override
    @Nullable
    public Vec3 getFlyTargetLocation() {
        return null;
    }
}
